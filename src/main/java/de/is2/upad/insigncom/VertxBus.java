package de.is2.upad.insigncom;

/**
 * Addresses and messages of the event bus. The lower-case names are the server's URL path
 * segments.
 */
public class VertxBus {

    public enum Address {
        REQUEST, RESPONSE_PROCESS, RESPONSE_PAIRING
    }

    public enum UPadMethod {
        DETECTION, IDLE, CANCEL, CONFIRM, DELETE, KILL, SHOW_BUTTONS, CODE_RECEIVED, GET_STATUS, READY
    }

    /**
     * Renaming a constant changes the request path the server receives.
     */
    public enum InSignPairingMethod {
        pairmobile, unpair, checktoken
    }

    public enum InSignProcessMethod {
        registerclient, sendnotify, signature
    }
}
