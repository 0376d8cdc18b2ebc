/*
 * A width and height pair; Lombok's @Data generates the accessors.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONPagePosition {
    private double w;
    private double h;
}
