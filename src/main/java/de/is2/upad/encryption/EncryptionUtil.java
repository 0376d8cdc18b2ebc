/*
 * Spring singleton implementing IEncryptionUtil: it decrypts the server's RSA-encrypted checksum
 * with the public key from upad.checksum.publickey and compares it with the hex SHA-256 of the
 * block. The boolean result is true only for an exact string match.
 */
package de.is2.upad.encryption;

import de.is2.upad.security.SHA256Checksum;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks a block against a checksum that the server encrypted with its RSA private key.
 */
@Component
@Scope("singleton")
public class EncryptionUtil implements IEncryptionUtil {

    /**
     * Base64 X.509 RSA public key, injected from the upad.checksum.publickey property.
     */
    @Value("${upad.checksum.publickey}")
    private String serverPublicKey;

    @Override
    public boolean checkBlockWithEncryptedChecksum(String block, String encryptedChecksum) throws Exception {
        // The key is parsed on every call, so a malformed property fails here at check time and
        // not at startup.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverPublicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Decrypting with the public key recovers what the server's private key encrypted, read as
        // UTF-8 text; a value that does not decrypt throws from doFinal instead of returning
        // false.
        String checksum = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedChecksum)), StandardCharsets.UTF_8);
        // DigestUtils.sha256Hex yields lower-case hex, so the server's checksum must use the same
        // case to match.
        return SHA256Checksum.createChecksum(block).equals(checksum);
    }
}
