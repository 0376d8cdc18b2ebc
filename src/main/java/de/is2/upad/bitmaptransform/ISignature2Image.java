/*
 * Renders JSONSignatureLine entries into an image; in JobsTest a 0.1 by 0.1 field at ratio 1
 * yields 300 by 300 pixels.
 */
package de.is2.upad.bitmaptransform;

import de.is2.sign.service.rest.json.JSONSignatureLine;

import java.awt.image.BufferedImage;

public interface ISignature2Image {

    BufferedImage createSignatureImageAWT(JSONSignatureLine[] data, double boundingwidth, double boundingheight, double ratio);
}
