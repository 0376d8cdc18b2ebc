package de.is2.upad.iface;

/**
 * A pad or signature failure. The message is a message key: it goes out as the error
 * notification's text and, with ".title" appended, as its title.
 */
public class UPadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instances carry the stack trace of class loading, not of the place where they are
     * thrown.
     */
    public static final UPadException PAD_ERROR_EX = new UPadException("upad.error.pad");
    public static final UPadException SIGNATURE_FAILURE_EX = new UPadException("upad.error.signature.failure");
    public static final UPadException SIGNATURE_QUALITY_EX = new UPadException("upad.error.signature.quality");
    public static final UPadException NO_PAD_AVAILABLE_EX = new UPadException("upad.error.nopad");

    public UPadException(String message) {
        super(message);
    }
}
