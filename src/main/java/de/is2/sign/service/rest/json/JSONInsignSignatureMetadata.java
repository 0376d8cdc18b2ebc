/*
 * Data for one signature request: session, document and signature IDs, the field position as a
 * JSON string with the page aspect ratio, the signer's personal fields, the document's type,
 * checksum and name, and the key, key check and one-time password fields. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONInsignSignatureMetadata {
    private String sessionid;
    private String docid;
    private String signatureid;
    private String positionAsJSONString;
    private double pageAspectRatio;
    private String role;
    private String anrede;
    private String vorname;
    private String nachname;
    private String gebdat;
    private String ort;
    private String infostring;
    private String documenttype;
    private String tanumber;
    private String docchecksum;
    private String docname;
    private String publickey;
    private String publicKeyCheck;
    private String oneTimePassword;
}
