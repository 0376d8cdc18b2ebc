/*
 * Session ID, client type, user ID and pairing token sent while waiting.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONWaitForNotification {
    private String sessionid;
    private String clienttype;
    private String userID;
    private String pairingToken;
}
