/*
 * Session ID, client type and one wrapped JSONClientNotification to send.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONSendNotification {
    private String sessionid;
    private String clienttype;
    private JSONClientNotification notification;
}
