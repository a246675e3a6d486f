/*
 * Option names shared by the parser and the code that reads the values.
 */
package nl.evnofen.dbco.sie.cmd;

public class Flags {
    public static final String CONFIG = "config";
    public static final String LOG4J  = "log4j";
    public static final String OUTPUT  = "output";
    public static final String HELP = "help";
}
