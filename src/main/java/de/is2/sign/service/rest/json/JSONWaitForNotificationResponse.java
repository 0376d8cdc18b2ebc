/*
 * Reply to a wait: base error fields plus session ID, transaktionsnummer, batchSignatureid and the
 * notification.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONWaitForNotificationResponse extends JSONBasicResult {
    private String sessionid;
    private String transaktionsnummer;
    private String batchSignatureid;
    private JSONClientNotification notification;
}
