package nl.evnofen.exchanger.logging;

import org.apache.logging.log4j.LogManager;

/**
 * Hands out process loggers that log through log4j under the given class.
 */
public class ProcessLogManager {

    private ProcessLogManager() {}

    public static ProcessLogger getLogger(Class<?> pClass) {
        return new ProcessLogger(LogManager.getLogger(pClass));
    }
}
