/*
 * Defines command-line options under the names in Flags, parses arguments with the Commons CLI
 * default parser, and prints usage text built from the same option set.
 */
package nl.evnofen.exchanger.cmd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Accepts three options: config and outputDir take a value, help takes none.
 */
public class CommandLineProcessor {
	private Options options = new Options();
	private CommandLineParser parser;

	public CommandLineProcessor() {
		options.addOption(Flags.CONFIG, true, "Path to configuration properties file");
		options.addOption(Flags.OUTPUT_DIR, true, "Directory to write requests and responses to");
		options.addOption(Flags.HELP, false, "Display this help info");

		parser = new DefaultParser();
	}

	public CommandLine parseArguments(String[] pArguments) {
		CommandLine lCommandLine = null;

		try {
			// An unknown option, or config or outputDir without a value, becomes a
			// RuntimeException, so the caller cannot fall back to printHelp.
			lCommandLine = parser.parse(options, pArguments);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		return lCommandLine;
	}

	public void printHelp() {
		HelpFormatter lHelpFormatter = new HelpFormatter();

		// The first argument is the usage line printed above the option list.
		lHelpFormatter.printHelp("java -jar data-exchanger-<version>.jar", options);
	}
}
