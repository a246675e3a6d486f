/*
 * Checks both ways InputFilePathExtractor finds input: every file of input.directory, or, once
 * input.files is set, only the listed files that exist.
 */
package nl.evnofen.exchanger.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputFilePathExtractorTest {

    @TempDir
    Path iDir;

    @Test
    void listedFilesThatExistElseTheDirectoryFiles() throws Exception {
        // A space in the name must come through unchanged.
        Path lA = Files.createFile(iDir.resolve("a b.csv"));
        Path lB = Files.createFile(iDir.resolve("b.json"));
        BaseConfiguration lConfiguration = new BaseConfiguration();
        lConfiguration.setProperty("input.directory", iDir.toString());

        String[] lFromDirectory = InputFilePathExtractor.extract(lConfiguration);
        // Sorted because directory listing order is not fixed.
        Arrays.sort(lFromDirectory);
        assertArrayEquals(new String[] {lA.toString(), lB.toString()}, lFromDirectory);

        // input.directory is still set but is ignored; missing.csv is dropped without an error.
        lConfiguration.setProperty("input.files", new String[] {lB.toString(), iDir.resolve("missing.csv").toString()});
        assertArrayEquals(new String[] {lB.toString()}, InputFilePathExtractor.extract(lConfiguration));
    }
}
