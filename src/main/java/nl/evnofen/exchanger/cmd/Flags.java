/*
 * Option names shared by the command-line option definitions.
 */
package nl.evnofen.exchanger.cmd;

public class Flags
{
	public static final String HELP = "help";
	public static final String CONFIG = "config";
	public static final String OUTPUT_DIR = "outputDir";

	private Flags() {}
}
