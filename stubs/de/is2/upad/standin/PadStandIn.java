/*
 * Stand-in for the signature pad, a device this machine lacks. It does what a pad without a
 * light and a screen can: it prints what it would show, and takes its pen strokes from the file
 * named by the system property standin.pad.strokes (one segment "x1 y1 x2 y2" a line).
 */
package de.is2.upad.standin;

import de.is2.sign.service.rest.json.JSONSignatureLine;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.upad.bitmaptransform.ISignature2Image;
import de.is2.upad.events.http.NotificationSender;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.util.StatusKeeper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PadStandIn implements UPadBridge {

    @Autowired
    private StatusKeeper status;
    @Autowired
    private NotificationSender notificationSender;
    @Autowired
    private ISignature2Image signature2Image;

    private volatile boolean available;
    private volatile boolean signing;
    private Runnable disconnectListener;
    private String jarVersionNumber;
    private byte[] backgroundImage;

    @Override
    public void init() {
        available = true;
    }

    @Override
    public boolean findDevice() {
        return true;
    }

    @Override
    public void initDevice() {
        available = true;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isBusy() {
        return signing;
    }

    @Override
    public boolean showButtons() {
        return true;
    }

    @Override
    public void showCode(String code) {
        System.out.println("Pad shows code: " + code);
    }

    @Override
    public void startSign() throws UPadException {
        if (signing) {
            throw UPadException.PAD_ERROR_EX;
        }
        signing = true;
        System.out.println("Pad signing " + status.getDocname() + " for " + status.getVorname() + " " + status.getNachname());
    }

    @Override
    public void confirmSign() throws UPadException {
        if (!signing) {
            return;
        }
        JSONSignatureLine[] lines = readStrokes();
        if (lines.length == 0) {
            throw UPadException.SIGNATURE_QUALITY_EX;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(signature2Image.createSignatureImageAWT(lines, status.getPositionobj().getW(),
                    status.getPositionobj().getH(), status.getPageAspectRatio()), "png", png);
        } catch (IOException e) {
            throw UPadException.PAD_ERROR_EX;
        }
        JSONStoreSignature json = new JSONStoreSignature();
        json.setImage(Base64.getEncoder().encodeToString(png.toByteArray()));
        notificationSender.sendSignatureData(json);
        notificationSender.sendReadyNotification();
        signing = false;
    }

    private JSONSignatureLine[] readStrokes() {
        List<JSONSignatureLine> lines = new ArrayList<>();
        String path = System.getProperty("standin.pad.strokes");
        try {
            for (String row : Files.readAllLines(new File(String.valueOf(path)).toPath(), StandardCharsets.UTF_8)) {
                String[] v = row.trim().split("\\s+");
                if (v.length == 4) {
                    JSONSignatureLine line = new JSONSignatureLine();
                    line.setLx(Double.parseDouble(v[0]));
                    line.setLy(Double.parseDouble(v[1]));
                    line.setMx(Double.parseDouble(v[2]));
                    line.setMy(Double.parseDouble(v[3]));
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            System.out.println("Pad has no strokes: " + path);
        }
        return lines.toArray(new JSONSignatureLine[0]);
    }

    @Override
    public void cancelSign() {
        signing = false;
    }

    @Override
    public void sendCancelSign() {
        notificationSender.cancelNotification();
    }

    @Override
    public void clearDisplay() {
        // no screen to clear
    }

    @Override
    public void setLED_OFF() {
        // no light to switch off
    }

    @Override
    public void stop() {
        available = false;
        signing = false;
    }

    @Override
    public String getVendorName() {
        return "Stand-in pad";
    }

    @Override
    public void setJarVersionNumber(String version) {
        this.jarVersionNumber = version;
    }

    @Override
    public void setBackgroundImage(byte[] image) {
        this.backgroundImage = image;
    }

    @Override
    public void setDisconnectListerner(Runnable listener) {
        this.disconnectListener = listener;
    }

    /**
     * Runs the disconnect callback, as unplugging the pad would.
     */
    public void unplug() {
        disconnectListener.run();
    }
}
