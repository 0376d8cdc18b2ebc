/*
 * Pairing token, user ID and session ID; the unpair body carries the token.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONUnpairInput {
    private String pairingToken;
    private String userID;
    private String sessionid;
}
