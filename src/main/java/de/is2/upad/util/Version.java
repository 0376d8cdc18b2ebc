/*
 * Reads the version property from the classpath resource /version.properties anew on every call.
 */
package de.is2.upad.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The project's version, written into version.properties by the build.
 */
public class Version {

    public String getVersion() {
        Properties p = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            p.load(in);
        } catch (IOException e) {
            // An I/O error while reading yields null instead of a version.
            return null;
        }
        // Also null when the file has no version key.
        return p.getProperty("version");
    }
}
