package de.getinsign.helper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class MobileEncryptionUtil {

    /**
     * @param base64Key a Base64 X.509 encoded EC public key
     */
    public static ECPublicKey convertBase64ToECPublicKey(String base64Key) throws GeneralSecurityException {
        // Invalid Base64 throws IllegalArgumentException, which is outside the declared
        // GeneralSecurityException.
        return (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
    }

    /**
     * @return whether the Base64 signature is the SHA256withECDSA signature of data under key
     */
    public static boolean verifyECDSA(ECPublicKey key, String base64Signature, String data) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signature covers the UTF-8 bytes of data, so the signer must hash exactly the same
        // text in the same encoding.
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(base64Signature));
    }
}
