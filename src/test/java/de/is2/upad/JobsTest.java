/*
 * Integration tests that drive the service in this JVM over its local HTTP port and through
 * notifications queued with the statically imported Service helpers, then assert on the requests
 * the signing server recorded and on StatusKeeper. Before acting, a test takes received().size()
 * as a mark and later looks only at entries after it through since, so requests from earlier tests
 * are not counted. Polling with await replaces fixed sleeps, because every effect arrives
 * asynchronously.
 */
package de.is2.upad;

import de.is2.sign.service.rest.json.JSONSignatureLine;
import de.is2.upad.bitmaptransform.ISignature2Image;
import de.is2.upad.events.http.ProxyHandling;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.standin.SigningServerStandIn;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static de.is2.upad.Service.*;
import static org.junit.jupiter.api.Assertions.*;

/** One test for each job that runs in this JVM (jobs 1 and 2 are in ProcessTest). */
class JobsTest {

    /**
     * Pad command responses here are GIF images; the tests check only this leading signature.
     */
    static final String GIF = "GIF89a";

    @Test
    void corsPreflightEchoesWhitelistedOriginAndRefusesOthers() throws Exception {
        // The preflight goes to /detection, but only the CORS headers of the reply are checked.
        URI uri = URI.create("http://localhost:" + bean(IVertxManager.class).getPort() + "/detection");
        // OPTIONS with Origin and Access-Control-Request-Headers forms a CORS preflight.
        HttpResponse<String> ok = http.send(HttpRequest.newBuilder(uri).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://localhost:3000").header("Access-Control-Request-Headers", "content-type").build(),
                HttpResponse.BodyHandlers.ofString());
        // A whitelisted origin is echoed back exactly, not answered with a wildcard.
        assertEquals("http://localhost:3000", ok.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // The requested headers are echoed back as the allowed headers.
        assertEquals("content-type", ok.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        // A refused origin gets no response at all, so the client times out after 1 s instead of
        // receiving an error status.
        assertThrows(HttpTimeoutException.class, () -> http.send(HttpRequest.newBuilder(uri).header("Origin", "http://evil.example")
                .timeout(Duration.ofSeconds(1)).build(), HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void detectionFindsThePad() throws Exception {
        // Both detection paths answer with an image, and afterwards the pad counts as available.
        assertTrue(new String(get("/detection").body()).startsWith(GIF));
        assertTrue(new String(get("/calldetected").body()).startsWith(GIF));
        assertTrue(pad().isAvailable());
    }

    @Test
    void pairingStoresCodeAndResultAndRegisters() throws Exception {
        // Mark taken before pairing, so only this test's requests are counted.
        int mark = received().size();
        // pair sends the pairing link for code PAIR1 and returns the token it received.
        String token = pair("PAIR1", SERVER);
        // The pairing code reaches the server in the pairmobile body.
        assertTrue(since(mark, "pairmobile").get(0).getString("body").contains("\"pairingCode\":\"PAIR1\""));
        // Pairing is followed by a client registration that carries the new token.
        assertTrue(since(mark, "registerclient").get(0).getString("body").contains(token));
        assertEquals("PAIR1", status().getCode());
        assertEquals(SERVER, status().getUpadCode().getInsignURL());
        // The recording server answers with user ID "user-" plus the code.
        assertEquals("user-PAIR1", status().getPairingResult().getUserID());
    }

    @Test
    void notificationsStartAndCancelSigningAndShowTheCode() throws Exception {
        // Pairs with the default code and server first.
        pair();
        // UNTERSCHRIFT_METADATEN with metadata for Contract.pdf starts signing, so the pad turns
        // busy.
        queue("UNTERSCHRIFT_METADATEN", metadata("Contract.pdf", null, null), new JsonObject());
        await(() -> pad().isBusy());
        assertEquals("Contract.pdf", status().getDocname());
        // The stored field height is the one the metadata helper supplies.
        assertEquals(0.05, status().getPositionobj().getH());
        // UNTERSCHRIFT_ABBRUCH cancels signing and frees the pad.
        queue("UNTERSCHRIFT_ABBRUCH", "", new JsonObject());
        await(() -> !pad().isBusy());

        // System.out is teed so the test can read what the pad prints while output still reaches
        // the console.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeOutputStream(out, shown), true));
        try {
            // After SMARTPHONE_UNPAIRED the pad shows a code that begins with the service's port.
            queue("SMARTPHONE_UNPAIRED", "", new JsonObject());
            await(() -> shown.toString().contains("Pad shows code: " + bean(IVertxManager.class).getPort()));
        } finally {
            // Restored in finally so later tests keep the normal stream even when await fails.
            System.setOut(out);
        }
    }

    @Test
    void padCommands() throws Exception {
        // Signing must be under way, so each command below acts on a busy pad.
        String token = pair();
        queue("UNTERSCHRIFT_METADATEN", metadata("Commands.pdf", null, null), new JsonObject());
        await(() -> pad().isBusy());
        for (String command : new String[] {"/showbuttons", "/delete", "/idle"}) {
            // Each command answers with a GIF; the command string is the failure message.
            assertTrue(new String(get(command).body()).startsWith(GIF), command);
        }
        get("/cancel");
        // /cancel ends signing.
        await(() -> !pad().isBusy());

        // Mark set after the cancel, so its requests do not count below.
        int mark = received().size();
        get("/getstatus");
        // /getstatus triggers exactly one checktoken request.
        await(() -> since(mark, "checktoken").size() == 1);
        get("/ready");
        // /ready triggers exactly one client registration.
        await(() -> since(mark, "registerclient").size() == 1);
        // Neither of them unpairs.
        assertTrue(since(mark, "unpair").isEmpty());

        queue("UNTERSCHRIFT_METADATEN", metadata("Commands.pdf", null, null), new JsonObject());
        // A new signing session, so /kill acts on a busy pad.
        await(() -> pad().isBusy());
        get("/kill");
        // /kill while signing unpairs once, with the current token, and leaves the pad idle.
        await(() -> since(mark, "unpair").size() == 1);
        assertTrue(since(mark, "unpair").get(0).getString("body").contains(token));
        assertFalse(pad().isBusy());
    }

    @Test
    void signatureIsUploadedToStoreOrBatch() throws Exception {
        pair();
        queue("UNTERSCHRIFT_METADATEN", metadata("Single.pdf", null, null), new JsonObject());
        await(() -> pad().isBusy());
        // Mark set after signing starts, so only the upload's requests are counted.
        int mark = received().size();
        get("/confirm");
        // Confirming uploads the signature and sends one notification; the wait covers both
        // because they arrive independently.
        await(() -> since(mark, "sendnotify").size() == 1 && since(mark, "rest/store/signature").size() == 1);
        List<JsonObject> stored = since(mark, "rest/store/signature");
        assertEquals(1, stored.size());
        // The stored body is the JSONStoreSignature, with docid and a Base64 image.
        JsonObject signature = new JsonObject(stored.get(0).getString("body"));
        assertEquals("Single.pdf", signature.getString("docid"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(signature.getString("image"))));
        // Expected width is (int) (0.3 * 3.0 * 1000) = 900 pixels.
        assertEquals((int) (0.3 * 3.0 * 1000), image.getWidth());
        // After the upload the service notifies SMARTPHONE_READY.
        assertTrue(since(mark, "sendnotify").get(0).getString("body").contains("SMARTPHONE_READY"));
        assertFalse(pad().isBusy());

        // A batchSignatureid in the extra data sends the next signature to the batch endpoint
        // instead of the store.
        queue("UNTERSCHRIFT_METADATEN", metadata("Batch.pdf", null, null), new JsonObject().put("batchSignatureid", "B7"));
        await(() -> pad().isBusy());
        get("/confirm");
        await(() -> since(mark, "batchsignature/signature").size() == 1);
        // The batch upload's query carries the batch ID and signLevel=AES.
        assertEquals("batchid=B7&signLevel=AES", since(mark, "batchsignature/signature").get(0).getString("query"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void proxyFromTheSystemCachedOnDiskLocalhostDirect() throws Exception {
        // Pairs normally first, so the service already has a pairing.
        pair();
        int mark = received().size();
        // nothing listens on port 1: the pairing reaches the server only through the proxy
        pair("PROXY", "http://127.0.0.1:1/");
        // Exactly one pairmobile reached the recording server from the port-1 pairing.
        assertEquals(1, since(mark, "pairmobile").size());
        Map<String, InetSocketAddress> cache;
        // The cache file holds a serialized map from target URL to proxy address.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(UPadBridge.UPAD_APPLICATION_CACHE))) {
            cache = (Map<String, InetSocketAddress>) in.readObject();
        }
        // The unreachable URL was cached with the recording server's port, SERVER_PORT, as its
        // proxy.
        assertEquals(SERVER_PORT, cache.get("http://127.0.0.1:1/rest/mobilepairing/pairmobile").getPort());
        assertTrue(cache.containsKey(SERVER + "rest/mobilepairing/pairmobile"));
        // The server's own URL is cached but with a null address.
        assertNull(cache.get(SERVER + "rest/mobilepairing/pairmobile"));
        // A ProcessHandling from a second context returns null for another URL on 127.0.0.1.
        assertNull(directContext().getBean(ProxyHandling.class).getProxyAdress("http://127.0.0.1:1/x"));
    }

    @Test
    void tlsServerAcceptedOnlyWithSslhandshake() throws Exception {
        // A free port for a second server that speaks TLS.
        int tlsPort = freePort();
        String keystore = "target/standin-" + tlsPort + ".jks";
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                "-storepass", "changeit", "-keypass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start().waitFor());
        // Starts SigningServerStandIn on tlsPort with that keystore and password; 600 is passed
        // through as given.
        SigningServerStandIn.main(new String[] {String.valueOf(tlsPort), "600", keystore, "changeit"});
        String server = "https://localhost:" + tlsPort + "/";
        ClassPathXmlApplicationContext checking = directContext();
        URI pairing = URI.create("http://localhost:" + checking.getBean(IVertxManager.class).getPort() + "/insignpad://REFUSED%23" + server + "insignpadend");
        // Sent to the second context; its REFUSED pairing must not reach the TLS server.
        http.send(HttpRequest.newBuilder(pairing).build(), HttpResponse.BodyHandlers.discarding());
        // The default context's pairing with the same server does arrive.
        pair("ACCEPTED", server);
        // The second context stored no pairing result.
        assertNull(checking.getBean(StatusKeeper.class).getPairingResult());
        // Reads what the TLS server recorded, trusting its self-signed certificate.
        String received = Vertx.vertx().createHttpClient(new HttpClientOptions().setSsl(true).setTrustAll(true))
                .request(HttpMethod.GET, tlsPort, "localhost", "/standin/received").compose(r -> r.send().compose(HttpClientResponse::body))
                .toCompletionStage().toCompletableFuture().get().toString();
        assertTrue(received.contains("ACCEPTED"));
        assertFalse(received.contains("REFUSED"));
    }

    @Test
    void signatureImageIsCentredAndScaledInTheField() {
        JSONSignatureLine line = new JSONSignatureLine();
        line.setLx(0);
        line.setLy(0);
        line.setMx(100);
        line.setMy(20);
        // A 0.1 by 0.1 field at ratio 1 gives a 300 by 300 image.
        BufferedImage image = bean(ISignature2Image.class).createSignatureImageAWT(new JSONSignatureLine[] {line}, 0.1, 0.1, 1);
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        // Find the first and last rows that hold any non-transparent pixel; alpha is the top byte
        // of ARGB.
        int top = -1, bottom = -1;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        // The corner stays transparent while the centre is drawn.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertNotEquals(0, image.getRGB(150, 150) >>> 24);
        // The drawing starts below row 80, and its top and bottom margins differ by at most 3 px;
        // for example top 140 and bottom 159 give margins 140 and 140.
        assertTrue(top > 80 && Math.abs(top - (299 - bottom)) <= 3, top + ".." + bottom);
    }
}
