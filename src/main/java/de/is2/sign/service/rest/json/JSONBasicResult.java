/*
 * Base result carrying an integer error code and a message; JSONUpadPairingResult and
 * JSONWaitForNotificationResponse extend it.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONBasicResult {
    private Integer error;
    private String message;
}
