package de.is2.upad;

import de.is2.upad.events.UPadEventHandler;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.standin.PadStandIn;
import de.is2.upad.standin.SigningServerStandIn;
import de.is2.upad.util.ExitManager;
import de.is2.upad.util.SingleInstanceApplication;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The service as beans.xml wires it (accepting any server certificate), with the pad stand-in,
 * against a signing server stand-in
 * that is also this JVM's proxy: a server URL on 127.0.0.1 reaches it only through the proxy,
 * one on localhost directly.
 */
class Service {

    static final int SERVER_PORT = freePort();
    static final String SERVER = "http://localhost:" + SERVER_PORT + "/";
    /**
     * No parameter spec is passed, so the provider's default RSA parameters are used; the public
     * key is published below as upad.checksum.publickey.
     */
    static final KeyPair RSA = keyPair("RSA");
    static final ClassPathXmlApplicationContext context;
    static final HttpClient http = HttpClient.newHttpClient();

    static {
        try {
            SigningServerStandIn.main(new String[] {String.valueOf(SERVER_PORT), "600"});
            File strokes = new File("target/strokes.txt");
            Files.writeString(strokes.toPath(), "10 10 60 40\n60 40 110 15\n");
            System.setProperty("standin.pad.strokes", strokes.getPath());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(SERVER_PORT));
            System.setProperty("upad.port.random", "true");
            System.setProperty("upad.sslhandshake", "true");
            // getEncoded on an RSA public key gives its X.509 encoding, which is passed here as
            // Base64 text.
            System.setProperty("upad.checksum.publickey", Base64.getEncoder().encodeToString(RSA.getPublic().getEncoded()));
            System.setProperty("whitelistPattern", "(https?://)(localhost(?::\\d+)?)");
            context = new ClassPathXmlApplicationContext("beans.xml");
            // let the test JVM exit again
            System.setSecurityManager(bean(ExitManager.class).getOriginalSecurityManager());
        } catch (Exception e) {
            // Java reports later uses of a class whose initializer failed as NoClassDefFoundError,
            // so the cause shows only in this first error.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static ClassPathXmlApplicationContext directContext;

    /** A second service that checks server certificates and sends every request directly. */
    static synchronized ClassPathXmlApplicationContext directContext() {
        if (directContext == null) {
            // Only disableProxyHandling is cleared again afterwards, so upad.sslhandshake stays
            // false in this JVM from here on.
            System.setProperty("upad.sslhandshake", "false");
            System.setProperty("disableProxyHandling", "true");
            // The context is created without refreshing so that the bean definition override below
            // is registered before any bean is built; refresh comes after it.
            directContext = new ClassPathXmlApplicationContext(new String[] {"beans.xml"}, false);
            // its start must not write the lock file that the first service watches: that would end the test JVM
            directContext.addBeanFactoryPostProcessor(factory -> ((BeanDefinitionRegistry) factory).registerBeanDefinition("singleInstanceApplication",
                    new RootBeanDefinition(SingleInstanceApplication.class, () -> new SingleInstanceApplication() {
                        @Override
                        public void init() {
                        }
                    })));
            directContext.refresh();
            // This property is cleared once the second context is built.
            System.clearProperty("disableProxyHandling");
        }
        return directContext;
    }

    static <T> T bean(Class<T> type) {
        // Beans always come from the first context, never from directContext.
        return context.getBean(type);
    }

    static StatusKeeper status() {
        return bean(StatusKeeper.class);
    }

    static PadStandIn pad() {
        return bean(PadStandIn.class);
    }

    static UPadEventHandler handler() {
        return bean(UPadEventHandler.class);
    }

    static void publish(String address, JsonObject message) {
        // A Vert.x publish delivers the message to every consumer registered at the address.
        bean(IVertxManager.class).getEventBus().publish(address, message);
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + bean(IVertxManager.class).getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Pairs with the server at serverURL; with this stand-in, waits until it holds the registerclient. */
    static String pair(String code, String serverURL) throws Exception {
        // The request count before pairing, so since(mark, ...) only sees requests sent after this
        // point.
        int mark = received().size();
        get("/insignpad://" + code + "%23" + serverURL + "insignpadend");
        await(() -> code.equals(status().getCode()) && (!serverURL.equals(SERVER) || !since(mark, "registerclient").isEmpty()));
        return status().getPairingResult().getPairingToken();
    }

    static String pair() throws Exception {
        return pair("C" + System.nanoTime(), SERVER);
    }

    static List<JsonObject> received() throws Exception {
        String body = http.send(HttpRequest.newBuilder(URI.create(SERVER + "standin/received")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return new JsonArray(body).stream().map(JsonObject.class::cast).collect(Collectors.toList());
    }

    /** The requests the server received after the first mark ones whose path contains path. */
    static List<JsonObject> since(int mark, String path) throws Exception {
        List<JsonObject> all = received();
        // mark must not exceed the current number of recorded requests, or subList throws.
        return all.subList(mark, all.size()).stream().filter(r -> r.getString("path").contains(path)).collect(Collectors.toList());
    }

    /** Queues a notification with the server for the paired session; extra: further properties. */
    static void queue(String id, String text, JsonObject extra) throws Exception {
        // The copy leaves the caller's extra unchanged, and the notification property overwrites
        // one of the same name in extra.
        JsonObject body = extra.copy().put("notification", new JsonObject().put("notificationid", id).put("notification", text));
        http.send(HttpRequest.newBuilder(URI.create(SERVER + "standin/notify")).POST(HttpRequest.BodyPublishers.ofString(body.encode())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String metadata(String docname, String publickey, String publicKeyCheck) {
        // positionAsJSONString carries a JSON document as a string inside this JSON object.
        return new JsonObject().put("sessionid", "S-" + docname).put("docid", docname).put("signatureid", "sig").put("docname", docname)
                .put("positionAsJSONString", "{\"w\":0.3,\"h\":0.05}").put("pageAspectRatio", 0.7)
                .put("publickey", publickey).put("publicKeyCheck", publicKeyCheck).encode();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // A 15000 ms deadline checked every 50 ms, so the condition is called about 300 times
        // before failing.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Math.max keeps the start index at zero when fewer than four requests were
                // recorded.
                fail("condition not met within 15 s " + status().getCode() + " " + status().getUpadCode() + " " + received().subList(Math.max(0, received().size() - 4), received().size()));
            }
            Thread.sleep(50);
        }
    }

    static int freePort() {
        // Port 0 makes the system pick a free ephemeral port; try-with-resources closes the socket
        // again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair keyPair(String algorithm, AlgorithmParameterSpec... spec) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // When several specs are given, each initialize call replaces the previous one, so the
            // last one applies.
            for (AlgorithmParameterSpec s : spec) {
                generator.initialize(s);
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
