/*
 * Starts the application. A first argument containing "kill" only asks running instances to quit
 * and exits. Otherwise it writes a default user properties file if none exists, asks other
 * instances to quit, clears and recreates the temp folder, and points native library lookup at it.
 * It then loads the Spring context from beans.xml.
 */
package de.is2.upad;

import de.is2.upad.iface.UPadBridge;
import de.is2.upad.logging.Log;
import de.is2.upad.util.SingleInstanceApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
    /**
     * Read only at the end of main: when true, the Spring context is closed right after it starts.
     */
    static boolean dontclose = false;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        if (args.length > 0) {
            // Matches by substring, so an argument such as "--kill" also triggers the quit path.
            if (args[0].contains("kill")) {
                SingleInstanceApplication.quitOthers();
                System.exit(0);
            }
        }

        createDefaultUserConfig();
        // Tells a running instance to quit while it still watches the temp folder.
        SingleInstanceApplication.quitOthers();
        deleteOldTemp();

        // Both lookup paths name the temp folder so that native libraries loaded later by the
        // context are searched there.
        System.setProperty("java.library.path", UPadBridge.UPAD_FOLDER_TEMP
                .getAbsolutePath());
        System.setProperty("jna.library.path", UPadBridge.UPAD_FOLDER_TEMP
                .getAbsolutePath());

        try {
            Log.jlog.debug("Creating folder, if not available: "
                    + UPadBridge.UPAD_FOLDER_TEMP);
            FileUtils.forceMkdir(UPadBridge.UPAD_FOLDER_TEMP);
        } catch (IOException e) {
            // A failure is only printed, and startup goes on to load the context.
            e.printStackTrace();
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                "beans.xml");
        if (dontclose)
            context.close();
    }



    /**
     * Writes the file only when it is missing, so existing user settings are kept, and seeds it
     * with verbose logging off.
     */
    private static void createDefaultUserConfig()
    {

        FileOutputStream out = null;
        try{
            if(!UPadBridge.UPAD_APPLICATION_PROPS.exists())
            {
                FileUtils.forceMkdir(UPadBridge.UPAD_APPLICATION_PROPS.getParentFile());
                Properties p = new Properties();
                p.put("upad.logging.verbose", "false");
                out = new FileOutputStream(UPadBridge.UPAD_APPLICATION_PROPS);
                p.store(out, null);
            }
        }
        catch (Exception e)
        {
            Log.jlog.error(e);
        }finally {
            // out stays null when the file already existed or creation failed before opening it.
            IOUtils.closeQuietly(out);
        }

    }

    private static void deleteOldTemp() {
        // Errors and a missing folder are ignored.
        FileUtils.deleteQuietly(UPadBridge.UPAD_FOLDER_TEMP);
    }
}
