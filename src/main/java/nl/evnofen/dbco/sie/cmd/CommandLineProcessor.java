/*
 * Declares four options, named by Flags, and parses arguments against them with commons-cli's
 * DefaultParser. The same options drive the printed usage text. Config, log4j and output each take
 * a value, and help takes none.
 */
package nl.evnofen.dbco.sie.cmd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineProcessor {
    private Options options;
    private CommandLineParser parser;

    public CommandLineProcessor() {
        this.options = new Options();
        options.addOption(Flags.CONFIG, true, "Path to configuration properties file");
        options.addOption(Flags.LOG4J,  true, "Path to log4j properties file");
        options.addOption(Flags.OUTPUT,  true, "Directory to write output to");
        options.addOption(Flags.HELP, false, "Display this help info");

        parser = new DefaultParser();
    }

    /**
     * An unknown option, or a missing value for an option that needs one, raises ParseException
     * here. It is rethrown unchecked, so main stops before any setup.
     */
    public CommandLine parseArguments(String[] arguments) {
        CommandLine commandLine = null;
        try {
            commandLine = parser.parse(options, arguments);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        return commandLine;
    }

    public void printHelp() {
        HelpFormatter helpFormatter = new HelpFormatter();
        // This string is only the usage line printed above the option list.
        helpFormatter.printHelp("java -jar dbco-sales-invoice-exchanger-<version>.jar", options);
    }
}
