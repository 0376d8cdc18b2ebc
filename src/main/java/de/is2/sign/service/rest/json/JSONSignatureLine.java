/*
 * Four coordinates, lx, ly, mx and my; ISignature2Image renders an array of these.
 */
package de.is2.sign.service.rest.json;

import lombok.Data;

@Data
public class JSONSignatureLine {
    private double lx;
    private double ly;
    private double mx;
    private double my;
}
