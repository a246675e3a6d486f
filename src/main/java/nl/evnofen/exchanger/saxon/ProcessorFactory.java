package nl.evnofen.exchanger.saxon;

import net.sf.saxon.s9api.Processor;

/**
 * Holds the one Saxon processor (Home Edition) that all readers, writers and stylers share.
 */
public class ProcessorFactory {

    private static final Processor PROCESSOR = new Processor(false);

    private ProcessorFactory() {}

    public static Processor getInstance() {
        return PROCESSOR;
    }
}
