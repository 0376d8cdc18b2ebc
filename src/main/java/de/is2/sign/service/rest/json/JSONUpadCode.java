/*
 * A pairing code and its server URL; Lombok generates the accessors.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONUpadCode {
    private String code;
    private String insignURL;
}
