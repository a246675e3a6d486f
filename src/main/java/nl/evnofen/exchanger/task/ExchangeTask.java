/*
 * Defines a runnable exchange task: a description, initialization, command-line parsing and
 * execution; AbstractTask calls init before parseCommandline.
 */
package nl.evnofen.exchanger.task;

public interface ExchangeTask {

    String getTaskDescription();

    void init();

    void execute();

    void parseCommandline(String[] args);

}
