package de.is2.upad.helper;

import de.is2.sign.service.rest.json.JSONSignatureLine;
import de.is2.upad.bitmaptransform.ISignature2Image;
import de.is2.upad.logging.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class Signature2Image implements ISignature2Image{

    protected final static double PAGEASPECTRATIO = 0.7070707070707071;
    protected final static double QUALITYSCALE = 3.0;
    
    /**
     * Consumes a Signature-line as an array of JSONSignatureLine
     * and renders a image 
     * 
     * @param data
     * @param boundingwidth
     * @param boundingheight
     * @param ratio
     * @return BufferedImage
     */
    public BufferedImage createSignatureImageAWT(JSONSignatureLine[] data,double boundingwidth, double boundingheight, double ratio){
        Log.jlog.debug("creating signature image");
        ////
        // calculate size of bounding-box of the image
        double width = 0;
        double height = 0;
        double w0 = Double.MAX_VALUE;
        double h0 = Double.MAX_VALUE;
        // Each segment's endpoints widen the box by 1.5 on every side, so a stroke at the edge is
        // not cut off. An empty array leaves w0 and h0 at Double.MAX_VALUE and the size becomes
        // invalid.
        for(JSONSignatureLine elem:data){
            width = Math.max(width, elem.getLx()+1.5);
            width = Math.max(width, elem.getMx()+1.5);
            height = Math.max(height, elem.getLy()+1.5);
            height = Math.max(height, elem.getMy()+1.5);
            
            w0 = Math.min(w0, elem.getLx()-1.5);
            w0 = Math.min(w0, elem.getMx()-1.5);
            h0 = Math.min(h0, elem.getLy()-1.5);
            h0 = Math.min(h0, elem.getMy()-1.5);
        }
        
        // subtract offsets
        width -= w0;
        height -= h0;
        
        // convert with quality scale
        boundingwidth = boundingwidth *QUALITYSCALE*1000;
        boundingheight = boundingheight *QUALITYSCALE/ratio*1000;
        
        // if no bounding-box values are given, use the size of the signature itself
        if(boundingwidth == 0)
            boundingwidth = width;
        if(boundingheight == 0)
            boundingheight = height;
        
        // compute scale
        double scale = Math.min(boundingwidth/width, boundingheight/height);
        
        // compute offsets
        double ofsx = (boundingwidth - width*scale)/2;
        double ofsy = (boundingheight - height*scale)/2;
        
        ////
        // 1) create a BufferedImage and a corresponding Graphics2D component
        BufferedImage bi = new BufferedImage((int)boundingwidth, (int)boundingheight,BufferedImage.TYPE_INT_ARGB );
        Graphics2D  g2d=bi.createGraphics();
        
        // 2) draw
        g2d.setBackground(new Color(0,0,0,0));
        g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());
        g2d.setColor(new Color(1,1,1,255));
        BasicStroke bs = new BasicStroke(3f, BasicStroke.CAP_ROUND , BasicStroke.JOIN_ROUND);
        g2d.setStroke(bs);
        for(JSONSignatureLine elem:data){
            // Each point is shifted by the box origin, scaled, and then centred. The int cast
            // truncates toward zero.
            g2d.drawLine((int)((elem.getLx()-w0) * scale + ofsx), (int)((elem.getLy()-h0) * scale + ofsy), (int)((elem.getMx()-w0) * scale + ofsx), (int)((elem.getMy()-h0) * scale + ofsy));
        }
        
        // 3) free resources
        g2d.dispose();
        bi.flush();
        
        return bi;
    }
}
