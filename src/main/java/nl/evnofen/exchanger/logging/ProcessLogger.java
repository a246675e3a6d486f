package nl.evnofen.exchanger.logging;

import org.apache.logging.log4j.Logger;

/**
 * Logs the start and the completion of a named process.
 */
public class ProcessLogger {

    private Logger iLogger;

    ProcessLogger(Logger pLogger) {
        iLogger = pLogger;
    }

    public void start(String pProcess) {
        iLogger.info("Start: {}", pProcess);
    }

    public void complete(String pProcess) {
        iLogger.info("Complete: {}", pProcess);
    }
}
