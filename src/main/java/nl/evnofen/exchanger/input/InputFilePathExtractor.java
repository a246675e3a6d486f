package nl.evnofen.exchanger.input;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;

/**
 * Picks the input files: the listed input.files if there are any, otherwise every entry of
 * input.directory.
 */
public class InputFilePathExtractor {

	/////
	// Constructors
	/////

	private InputFilePathExtractor() {}

	/////
	// Public
	/////

	public static String[] extract(Configuration pConfiguration) {
		String[] lInputFiles = pConfiguration.getStringArray("input.files");

		// Listed paths that do not exist are dropped without notice. If none exist, the result is
		// empty and the directory is not used.
		if (lInputFiles.length > 0) {
			// Build list of files that exist
			lInputFiles =
					Arrays
					.asList(lInputFiles).stream()
					.map(i -> new File(i))
					.filter(f -> f.exists())
					.map(InputFilePathExtractor::getPath)
					.collect(Collectors.toList())
					.toArray(new String[0]);
		} else {
			// Get list of files in input directory
			String lInputDirectory = pConfiguration.getString("input.directory");
			File lFile = new File(lInputDirectory);
			// Lists all entries, subdirectories included, in no guaranteed order.
			File[] lFiles = lFile.listFiles();
			if (lFiles == null) {
				throw new IllegalArgumentException("Input directory not found: " + lInputDirectory);
			}

			lInputFiles =
					Arrays
					.asList(lFiles).stream()
					.map(InputFilePathExtractor::getPath)
					.collect(Collectors.toList())
					.toArray(new String[0]);
		}

		return lInputFiles;
	}

	/////
	// Private
	/////

	private static String getPath(File pFile) {
		try {
			// Gives the decoded path of the file URI, so "/data/in put.csv" stays a path the readers
			// can open. Directories end with a slash.
			return pFile.toURI().toURL().toURI().getPath();
		} catch (MalformedURLException | URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
}
