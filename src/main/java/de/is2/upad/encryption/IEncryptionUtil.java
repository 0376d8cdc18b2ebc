/*
 * Checks a block against an encrypted checksum; EncryptionUtil implements it with RSA.
 */
package de.is2.upad.encryption;

public interface IEncryptionUtil {

    boolean checkBlockWithEncryptedChecksum(String block, String encryptedChecksum) throws Exception;
}
