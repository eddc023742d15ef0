// Stand-in for the host framework: configuration values, read from Java system properties.
package com.adventnet.persistence;

public class PersistenceInitializer {

    public static String getConfigurationValue(String name) {
        return System.getProperty(name);
    }
}
