/*
 * Loads a properties file into a commons-configuration object. A checked ConfigurationException is
 * wrapped in a RuntimeException, so a bad path stops the caller without a try block.
 */
package nl.evnofen.dbco.sie;

import java.io.File;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfigurationReader {

    public PropertiesConfiguration readConfiguration(String pPath) {
        Configurations lConfigurations = new Configurations();
        PropertiesConfiguration lConfiguration;
        try {
            lConfiguration = lConfigurations.properties(new File(pPath));
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }

        return lConfiguration;
    }

}
