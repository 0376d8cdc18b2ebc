/*
 * Holds the shared log4j logger for de.is2.upad; its static initializer reads the user's settings
 * file once, at class load, and raises that logger to DEBUG when the verbose flag is set. Later
 * edits to the file take effect only in a new JVM.
 */
package de.is2.upad.logging;

import de.is2.upad.iface.UPadBridge;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Log {

    /**
     * Shared by name, so raising the level below applies to every use of this logger.
     */
    public static final Logger jlog = LogManager.getLogger("de.is2.upad");

    static {
        // upad.logging.verbose=true in the user's settings file turns on debug output
        Properties p = new Properties();
        // A missing or unreadable file leaves p empty.
        try (FileInputStream in = new FileInputStream(UPadBridge.UPAD_APPLICATION_PROPS)) {
            p.load(in);
        } catch (IOException e) {
            // no settings file yet: not verbose
        }
        // parseBoolean gives false for null and for any text but "true" in any case, so anything
        // else keeps the configured level.
        if (Boolean.parseBoolean(p.getProperty("upad.logging.verbose"))) {
            // Changes only this logger's level at runtime; log4j's configuration files stay as
            // they are.
            Configurator.setLevel(jlog.getName(), Level.DEBUG);
        }
    }
}
