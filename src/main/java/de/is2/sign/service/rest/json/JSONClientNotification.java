/*
 * A notification with client type, ID, text, title and a ready flag; RulesTest reads error
 * notifications back with notificationid FEHLER.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONClientNotification {
    private String clienttype;
    private String notificationid;
    private String notification;
    private String notificationTitle;
    private boolean ready;
}
