/*
 * Pairing code, device display name and device ID; JobsTest finds pairingCode in the pairmobile
 * request body.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONMobilePairingInput {
    private String pairingCode;
    private String deviceDisplayName;
    private String deviceID;
}
