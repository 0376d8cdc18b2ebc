/*
 * Pairing reply: the base error fields plus session ID, pairing token, user ID and server URL.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONUpadPairingResult extends JSONBasicResult {
    private String sessionid;
    private String pairingToken;
    private String userID;
    private String insignURL;
}
