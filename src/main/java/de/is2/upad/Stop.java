/*
 * Stops a running instance from a separate process by asking it to quit, then exits.
 */
package de.is2.upad;

import de.is2.upad.logging.Log;
import de.is2.upad.util.SingleInstanceApplication;

public class Stop {
    public Stop() {

    }

    public static void main(String[] args) throws Exception {
        Log.jlog.debug("quitting instance");
        SingleInstanceApplication.quitOthers();
        System.exit(0);
    }
}
