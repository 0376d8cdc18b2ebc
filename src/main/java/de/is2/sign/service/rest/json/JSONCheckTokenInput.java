/*
 * Holds a pairing token and user ID; Lombok's @Data generates the accessors.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONCheckTokenInput {
    private String pairingToken;
    private String userID;
}
