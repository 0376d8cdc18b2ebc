/*
 * Tests of the rules the jobs rest on, driven through the Service helpers, the event bus, and
 * direct calls on beans. They assert on the requests the recording server saw and on StatusKeeper.
 * Tests that create their own beans through directContext undo what they change: they destroy the
 * bean, restore the security manager, or restore the proxy cache file.
 */
package de.is2.upad;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.upad.events.helper.VertxManager;
import de.is2.upad.events.http.NotificationSender;
import de.is2.upad.events.http.ProxyHandling;
import de.is2.upad.events.http.RequestHelper;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.security.SHA256Checksum;
import de.is2.upad.util.ExitManager;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import static de.is2.upad.Service.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules and error paths that the jobs rest on. */
class RulesTest {

    /** The server's EC check key that UPadEventHandler knows. */
    static final String KNOWN_CHECK_KEY = "MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEuRp9n8QqS7IrI3hn47VC4eA5kYzGfKZ4JIIPgorArg/MN75tXAsWb9LPkS+bkmdZ//lq/wL1fee0DZPOuyJgnKZHwNcfSY7ZCXTJEe9G3LC0+YOWx1vVc7QgOYQQOmp5";

    @Test
    void pairingParameterNeedsValueAndHashAndGetsTrailingSlash() throws Exception {
        // Pairs, then keeps the stored code object for comparison.
        pair();
        JSONUpadCode paired = status().getUpadCode();
        get("/insignpad://insignpadend");
        get("/insignpad://NOHASHinsignpadend");
        // Neither a link with an empty value nor one without '#' replaces the stored code;
        // assertSame proves the object is untouched.
        assertSame(paired, status().getUpadCode());
        // A server URL without a trailing slash is stored with one added.
        pair("SLASH", SERVER.substring(0, SERVER.length() - 1));
        assertEquals(SERVER, status().getUpadCode().getInsignURL());
    }

    @Test
    void requestHelperForwardsOnlyCheckTokenErrorsAndRetries() throws Exception {
        // Counts requests per path on a local server.
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        int port = freePort();
        Vertx.vertx().createHttpServer().requestHandler(request -> {
            hits.merge(request.path(), 1, Integer::sum);
            // /fail closes the connection without a response.
            if (request.path().equals("/fail")) {
                request.connection().close();
            } else {
                // /redirect returns 302 with {}, /599 returns status 599 with error 1, and every
                // other path returns 200 with error 1.
                request.response().setStatusCode(request.path().equals("/redirect") ? 302 : request.path().equals("/599") ? 599 : 200)
                        .end(request.path().equals("/redirect") ? "{}" : "{\"error\":1}");
            }
        }).listen(port).toCompletionStage().toCompletableFuture().get();
        // Collect what RequestHelper publishes on each response address.
        List<JsonObject> pairing = new CopyOnWriteArrayList<>();
        List<JsonObject> process = new CopyOnWriteArrayList<>();
        EventBus bus = bean(IVertxManager.class).getEventBus();
        bus.<JsonObject>consumer(Address.RESPONSE_PAIRING.name(), m -> pairing.add(m.body()));
        bus.<JsonObject>consumer(Address.RESPONSE_PROCESS.name(), m -> process.add(m.body()));

        RequestHelper helper = bean(RequestHelper.class);
        String server = "http://localhost:" + port;
        // One request per case: an error result for sendnotify and for checktoken, status 599, a
        // redirect, and a dropped connection.
        helper.doHTTPJSONRequest(new JSONBasicResult(), server + "/error", Address.RESPONSE_PROCESS, "sendnotify");
        helper.doHTTPJSONRequest(new JSONBasicResult(), server + "/error", Address.RESPONSE_PAIRING, "checktoken");
        helper.doHTTPJSONRequest(new JSONBasicResult(), server + "/599", Address.RESPONSE_PROCESS, "sendnotify");
        helper.doHTTPJSONRequest(new JSONBasicResult(), server + "/redirect", Address.RESPONSE_PROCESS, "sendnotify");
        helper.doHTTPJSONRequest(new JSONBasicResult(), server + "/fail", Address.RESPONSE_PROCESS, "sendnotify");
        // The dropped connection and the redirect each hit four times, and two error-1 messages
        // arrive on the pairing address.
        await(() -> hits.getOrDefault("/fail", 0) == 4 && hits.getOrDefault("/redirect", 0) == 4
                && pairing.stream().filter(m -> m.getJsonObject("message").getInteger("error", 0) == 1).count() == 2);
        // Every error-1 message on the pairing address is for the checktoken event.
        assertTrue(pairing.stream().filter(m -> m.getJsonObject("message").getInteger("error", 0) == 1)
                .allMatch(m -> m.getString("event").equals("checktoken")));
        // No error-1 result reaches the process address, although /error and /599 answer with one.
        assertTrue(process.stream().noneMatch(m -> m.getJsonObject("message").getInteger("error", 0) == 1));
    }

    @Test
    void errorResultsSendTheirErrorAndUnpair() throws Exception {
        pair();
        // Index error - 1: error 1 maps to quality, 2 to failure, and 3 to nopad.
        String[] keys = {"upad.error.signature.quality", "upad.error.signature.failure", "upad.error.nopad"};
        for (int error = 1; error <= 3; error++) {
            // A fresh mark each round, so each error's requests are counted alone.
            int mark = received().size();
            String key = keys[error - 1];
            // Simulates a registerclient reply carrying error n.
            publish(Address.RESPONSE_PROCESS.name(), new JsonObject().put("event", "registerclient").put("message",
                    new JsonObject().put("error", error).put("notification", new JsonObject().put("notificationid", "UNTERSCHRIFT_ABBRUCH"))));
            // Each error unpairs and sends one notification.
            await(() -> since(mark, "unpair").size() == 1 && since(mark, "sendnotify").size() == 1);
            JsonObject notification = new JsonObject(since(mark, "sendnotify").get(0).getString("body")).getJsonObject("notification");
            // The notification is FEHLER with the key as text and key.title as title.
            assertEquals("FEHLER", notification.getString("notificationid"));
            assertEquals(key, notification.getString("notification"));
            assertEquals(key + ".title", notification.getString("notificationTitle"));
        }
    }

    @Test
    void noNotificationRegistersAgainUntilTheUnpairTime() throws Exception {
        pair();
        int mark = received().size();
        queue("UNTERSCHRIFT_METADATEN", metadata("Waiting.pdf", null, null), new JsonObject());
        // While signing, the wait for a notification leads to a registration.
        await(() -> since(mark, "registerclient").size() == 1);
        // The unpair deadline lies more than 9 and at most 10 minutes ahead.
        long unpairAt = handler().getTimeStamptoUnpair() - System.currentTimeMillis();
        assertTrue(unpairAt > 9 * 60000 && unpairAt <= 10 * 60000, String.valueOf(unpairAt));
        // NO_NOTIFICATION before the deadline only registers again.
        queue("NO_NOTIFICATION", "", new JsonObject());
        await(() -> since(mark, "registerclient").size() == 2);
        assertTrue(since(mark, "unpair").isEmpty());

        // Moves the deadline 1 ms into the past.
        handler().setTimeStamptoUnpair(System.currentTimeMillis() - 1);
        queue("NO_NOTIFICATION", "", new JsonObject());
        // Now NO_NOTIFICATION unpairs and sends UNTERSCHRIFT_ABBRUCH, and the pad leaves signing.
        await(() -> since(mark, "unpair").size() == 1 && since(mark, "sendnotify").size() == 1);
        assertTrue(since(mark, "sendnotify").get(0).getString("body").contains("UNTERSCHRIFT_ABBRUCH"));
        assertFalse(pad().isBusy());
    }

    @Test
    void getStatusUnpairsWhenTheTokenIsRefusedOrTheCodeChanged() throws Exception {
        String token = pair();
        int mark = received().size();
        // Invalidates the token directly at the server's unpair endpoint, without going through
        // the service.
        http.send(HttpRequest.newBuilder(URI.create(SERVER + "rest/mobilepairing/unpair"))
                .POST(HttpRequest.BodyPublishers.ofString(new JsonObject().put("pairingToken", token).encode())).build(),
                HttpResponse.BodyHandlers.ofString());
        get("/getstatus");
        // Two unpair entries: the direct one above and the service's own after its token check.
        await(() -> since(mark, "unpair").size() == 2);

        pair();
        // Mark after the second pairing.
        int changed = received().size();
        get("/getstatus");
        // A token check with a matching code does not unpair.
        await(() -> since(changed, "checktoken").size() == 1);
        // Changes only the locally stored code.
        status().getUpadCode().setCode("OTHER");
        get("/getstatus");
        // The next status call unpairs.
        await(() -> since(changed, "unpair").size() == 1);
        // Both status calls sent checktoken; the unpair followed the second.
        assertEquals(2, since(changed, "checktoken").size());
    }

    @Test
    void publicKeyChecksumDecidesWhetherSigningStarts() throws Exception {
        // Pairs and cancels, so the pad is idle before the key checks.
        pair();
        get("/cancel");
        await(() -> !pad().isBusy());
        String bioKey = "BIO-KEY";
        // A fresh secp384r1 key pair that the service does not know.
        KeyPair ec = keyPair("EC", new ECGenParameterSpec("secp384r1"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(ec.getPrivate());
        // The signature covers the UTF-8 hex SHA-256 of bioKey, with SHA256withECDSA.
        signer.update(SHA256Checksum.createChecksum(bioKey).getBytes(StandardCharsets.UTF_8));
        String ecSignature = Base64.getEncoder().encodeToString(signer.sign());
        String ecKey = Base64.getEncoder().encodeToString(ec.getPublic().getEncoded());

        // Each row holds the key value as key:::check and a check key; all three are refused: an
        // RSA checksum of a different key, an EC signature with an unknown check key, and an EC
        // signature checked against the known key it was not made with.
        String[][] refused = {
                {bioKey + ":::" + rsaChecksum("OTHER-KEY"), null},
                {bioKey + ":::" + ecSignature, ecKey},
                {bioKey + ":::" + ecSignature, KNOWN_CHECK_KEY}};
        for (String[] keys : refused) {
            int mark = received().size();
            queue("UNTERSCHRIFT_METADATEN", metadata("Refused.pdf", keys[0], keys[1]), new JsonObject());
            // A refused key leads to a registration but no signing.
            await(() -> since(mark, "registerclient").size() == 1);
            assertFalse(pad().isBusy(), keys[0]);
        }
        // The RSA checksum of bioKey itself is accepted.
        queue("UNTERSCHRIFT_METADATEN", metadata("Checked.pdf", bioKey + ":::" + rsaChecksum(bioKey), null), new JsonObject());
        await(() -> pad().isBusy());
        // The part before ::: becomes the public key, and hasChecksum is set.
        assertEquals(bioKey, status().getPublicKey());
        assertTrue(status().isHasChecksum());
    }

    /** The checksum of block, encrypted as the server does it with its RSA private key. */
    static String rsaChecksum(String block) throws Exception {
        // RSA is the key pair from Service; the Checked case passes only if EncryptionUtil's
        // public key reverses this encryption.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, RSA.getPrivate());
        // The plaintext is the UTF-8 hex checksum, the string that EncryptionUtil compares after
        // decrypting.
        return Base64.getEncoder().encodeToString(cipher.doFinal(SHA256Checksum.createChecksum(block).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void unpluggedPadUnpairsAndCancels() throws Exception {
        String token = pair();
        queue("UNTERSCHRIFT_METADATEN", metadata("Unplugged.pdf", null, null), new JsonObject());
        await(() -> pad().isBusy());
        int mark = received().size();
        // Simulates the pad being disconnected while signing.
        pad().unplug();
        // The disconnect unpairs once and sends one notification.
        await(() -> since(mark, "unpair").size() == 1 && since(mark, "sendnotify").size() == 1);
        // The unpair carries the current token, and the notification cancels signing.
        assertTrue(since(mark, "unpair").get(0).getString("body").contains(token));
        assertTrue(since(mark, "sendnotify").get(0).getString("body").contains("UNTERSCHRIFT_ABBRUCH"));
        assertFalse(pad().isBusy());
    }

    @Test
    void notificationSenderSendsNothingWithoutUrlOrPairing() throws Exception {
        pair();
        NotificationSender sender = bean(NotificationSender.class);
        JSONUpadCode code = status().getUpadCode();
        JSONUpadPairingResult pairing = status().getPairingResult();
        int mark = received().size();
        // Clears both the code with its URL and the pairing result.
        status().setUpadCode(null);
        status().setPairingResult(null);
        // These two are called only with both missing.
        sender.pairmobile();
        sender.sendReadyNotification();
        // The first round has no URL; the second has the code and URL restored but still no
        // pairing result.
        for (int withUrl = 0; withUrl < 2; withUrl++) {
            sender.cancelNotification();
            sender.errorNotification("error");
            sender.sendSignatureData(new JSONStoreSignature());
            sender.unpairmobile();
            sender.checkToken();
            // registerClient returns null when it sends nothing.
            assertNull(sender.registerClient(true));
            status().setUpadCode(code);
        }
        // With the pairing result restored too, checkToken sends.
        status().setPairingResult(pairing);
        sender.checkToken();
        // Waits for at least one new request.
        await(() -> received().size() > mark);
        // since(mark, "") matches every entry after mark, so this proves checktoken was the only
        // request sent.
        assertEquals(since(mark, "checktoken"), since(mark, ""));
    }

    @Test
    void exitManagerRefusesSystemExit() {
        ExitManager manager = bean(ExitManager.class);
        // Installing a SecurityManager at runtime needs a JVM that allows it, which newer JDKs do
        // only with -Djava.security.manager=allow.
        System.setSecurityManager(manager);
        try {
            // System.exit(1) throws from checkExit instead of ending the test JVM.
            assertThrows(SecurityException.class, () -> System.exit(1));
        } finally {
            // Restores the manager captured when the bean was created; this works because
            // ExitManager grants setSecurityManager.
            System.setSecurityManager(manager.getOriginalSecurityManager());
        }
    }

    @Test
    void portTakenBeforeTheBindFailsTheStart() throws Exception {
        AutowireCapableBeanFactory factory = directContext().getAutowireCapableBeanFactory();
        // createBean builds a fresh VertxManager outside the context; its port is known before any
        // bind.
        VertxManager manager = factory.createBean(VertxManager.class);
        // Occupies that port first so the bind fails.
        try (ServerSocket taken = new ServerSocket(manager.getPort())) {
            // The failed listen surfaces from startServer as a CompletionException.
            assertThrows(CompletionException.class, () -> manager.startServer(request -> request.response().end()));
        } finally {
            // destroyBean runs the bean's teardown even after the failed start.
            factory.destroyBean(manager);
        }
    }

    /** Holds the proxy search at the first cached URL that it re-resolves, for 2 s. */
    static class PausedProxyHandling extends ProxyHandling {
        /**
         * Counted down when the pause starts, so the test knows the search is under way.
         */
        final CountDownLatch paused = new CountDownLatch(1);
        /**
         * URLs the search thread has looked up; add returns false for repeats.
         */
        final Set<String> reresolved = ConcurrentHashMap.newKeySet();

        @Override
        protected InetSocketAddress findProxy(String targetURL) throws URISyntaxException {
            // Pauses only on the proxysearch thread, at a URL it has not seen, and only once.
            if (Thread.currentThread().getName().equals("proxysearch") && reresolved.add(targetURL) && paused.getCount() > 0) {
                paused.countDown();
                try {
                    // The 2 s window in which the test asks for another URL.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // After the pause the lookup proceeds as usual.
            return super.findProxy(targetURL);
        }
    }

    @Test
    void proxyLookupWaitsUntilTheSearchHasReresolvedTheCache() throws Exception {
        AutowireCapableBeanFactory factory = directContext().getAutowireCapableBeanFactory();
        // Saves the real cache file, or null if there is none, to restore it afterwards.
        byte[] saved = UPadBridge.UPAD_APPLICATION_CACHE.exists() ? Files.readAllBytes(UPadBridge.UPAD_APPLICATION_CACHE.toPath()) : null;
        try {
            // A cache with two URLs and null addresses, for the search to re-resolve.
            Map<String, InetSocketAddress> cached = new HashMap<>();
            cached.put("http://127.0.0.1:1/a", null);
            cached.put("http://127.0.0.1:1/b", null);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(UPadBridge.UPAD_APPLICATION_CACHE))) {
                out.writeObject(cached);
            }
            // Creating the bean starts the search, which pauses at the first cached URL.
            PausedProxyHandling handling = factory.createBean(PausedProxyHandling.class);
            // The search pauses within 15 s.
            assertTrue(handling.paused.await(15, TimeUnit.SECONDS));
            // The lookup during the pause waits until the search has re-resolved the cache, then
            // returns the proxy at SERVER_PORT.
            assertEquals(SERVER_PORT, handling.getProxyAdress("http://127.0.0.1:1/c").getPort());
            // Both cached URLs end up re-resolved.
            await(() -> handling.reresolved.size() == 2);
        } finally {
            // Deletes the file this test wrote if none existed before; otherwise restores the
            // saved bytes.
            if (saved == null) {
                Files.delete(UPadBridge.UPAD_APPLICATION_CACHE.toPath());
            } else {
                Files.write(UPadBridge.UPAD_APPLICATION_CACHE.toPath(), saved);
            }
        }
    }
}
