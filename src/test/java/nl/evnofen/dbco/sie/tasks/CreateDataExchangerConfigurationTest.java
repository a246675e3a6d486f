/*
 * Runs the task that writes the data exchanger's properties file, then reads the file back with
 * commons-configuration and checks the keys the exchanger reads: input.files, input.mapping and
 * api.url.
 */
package nl.evnofen.dbco.sie.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateDataExchangerConfigurationTest {

    @TempDir
    Path iDir;

    @Test
    void theExchangerReadsBackBothInputFilesTheMappingAndTheApiUrl() throws Exception {
        // Two paths, so input.files must come back as a list of both rather than one joined value.
        String[] lInputFiles = {"/data/moneybird-1.json", "/data/moneybird-2.json"};
        CreateDataExchangerConfiguration lTask = new CreateDataExchangerConfiguration();
        lTask.init();
        lTask.setConfiguration(new PropertiesConfiguration());
        lTask.setConfigDirectory(iDir.toString());
        lTask.setInputFiles(lInputFiles);
        lTask.setMappingFile("mapping.xsl");
        lTask.setTwinfieldCluster("https://c3.twinfield.com");
        lTask.execute();

        PropertiesConfiguration lRead = new Configurations().properties(lTask.getConfigurationFile());
        assertArrayEquals(lInputFiles, lRead.getStringArray("input.files"));
        assertEquals("mapping.xsl", lRead.getString("input.mapping"));
        // api.url is the cluster with /webservices/processxml.asmx?wsdl appended.
        assertEquals("https://c3.twinfield.com/webservices/processxml.asmx?wsdl", lRead.getString("api.url"));
    }
}
