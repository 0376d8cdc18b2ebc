package de.is2.upad.security;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class SHA256Checksum {

    /**
     * @return the hex SHA-256 of the UTF-8 bytes of data
     */
    public static String createChecksum(String data) {
        // Gives 64 lowercase hex characters.
        return DigestUtils.sha256Hex(data.getBytes(StandardCharsets.UTF_8));
    }
}
