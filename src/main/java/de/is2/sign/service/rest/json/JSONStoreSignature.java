/*
 * Upload of one signature: session, client, document and signature IDs, device and pairing data,
 * field position, and the image, which JobsTest decodes from Base64.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONStoreSignature {
    private String sessionid;
    private String clienttype;
    private String docid;
    private String signatureid;
    private String imei;
    private String pairingToken;
    private String user;
    private JSONPagePosition position;
    private String image;
}
