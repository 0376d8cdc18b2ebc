/*
 * Operations of a signature pad: finding and initialising the device, showing a code or buttons,
 * starting, confirming and cancelling signing, clearing the display, and stopping. It also holds
 * the paths of the per-user files under ~/.upad that the logging and proxy code share.
 */
package de.is2.upad.iface;

import java.io.File;

/**
 * A signature pad as UPadEventHandler drives it. Every bean of this type is a candidate pad.
 */
public interface UPadBridge {

    /**
     * Interface fields are static final, resolved once from user.home when the interface loads;
     * ProcessTest moves them by starting each JVM with -Duser.home.
     */
    File UPAD_FOLDER_TEMP = new File(System.getProperty("user.home"), ".upad/temp");
    /**
     * Java properties file; Log reads upad.logging.verbose from it and ProcessTest checks the
     * defaults written there.
     */
    File UPAD_APPLICATION_PROPS = new File(System.getProperty("user.home"), ".upad/upad.properties");
    /**
     * Serialized Map from target URL to InetSocketAddress; the tests read and write it with object
     * streams, and a URL may be present with a null address.
     */
    File UPAD_APPLICATION_CACHE = new File(System.getProperty("user.home"), ".upad/proxy.cache");

    void init() throws UPadException;

    boolean findDevice();

    void initDevice() throws UPadException;

    boolean isAvailable();

    boolean isBusy();

    boolean showButtons() throws UPadException;

    void showCode(String code) throws UPadException;

    void startSign() throws UPadException;

    void confirmSign() throws UPadException;

    void cancelSign() throws UPadException;

    void sendCancelSign() throws UPadException;

    void clearDisplay() throws UPadException;

    void setLED_OFF() throws UPadException;

    void stop() throws UPadException;

    String getVendorName();

    void setJarVersionNumber(String version);

    void setBackgroundImage(byte[] image);

    void setDisconnectListerner(Runnable listener);
}
