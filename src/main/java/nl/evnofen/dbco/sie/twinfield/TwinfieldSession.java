/*
 * Mutable holder for the cluster host and session ID that login produces and logout consumes; the
 * no-argument constructor leaves both null until the setters run.
 */
package nl.evnofen.dbco.sie.twinfield;

public class TwinfieldSession {

	/////
	// Instance
	/////

	private String iCluster;
	private String iSessionId;

	/////
	// Constructors
	/////

	public TwinfieldSession() {}

	/**
	 * Goes through the setters.
	 */
	public TwinfieldSession(String pCluster, String pSessionId) {
		setCluster(pCluster);
		setSessionId(pSessionId);
	}

	/////
	// Public
	/////

	public String getCluster() {
		return iCluster;
	}

	public void setCluster(String pCluster) {
		iCluster = pCluster;
	}

	public String getSessionId() {
		return iSessionId;
	}

	public void setSessionId(String pSessionId) {
		iSessionId = pSessionId;
	}
}
