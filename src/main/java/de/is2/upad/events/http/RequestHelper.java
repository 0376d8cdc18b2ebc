/*
 * Posts a JSON body over the Apache async HTTP client and publishes the parsed reply on the Vert.x
 * event bus. The public overloads fill in no credentials and three retries. The full method builds
 * the POST, takes a proxy from ProxyHandling and sends the request. Its callback resends on a
 * temporary redirect or a failure with the retry count lowered by one. Each completed reply goes
 * to handleComplete, which picks the bus address from the reply's error field. The returned Future
 * lets callers wait for the raw response.
 */
package de.is2.upad.events.http;

import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.insigncom.VertxBus.InSignPairingMethod;
import de.is2.upad.logging.Log;

import io.vertx.core.json.JsonObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleResponseConsumer;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.nio.entity.StringAsyncEntityProducer;
import org.apache.hc.core5.http.nio.support.BasicRequestProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class RequestHelper {

    @Autowired
    private HttpClientWithOwnRequest clientWithOwnRequest;

    @Autowired
    private INotificationSender notificationSender;

    @Autowired
    private ProxyHandling proxy;

    @Autowired
    private IVertxManager vertxManager;

    /**
     * reRegister defaults to true.
     */
    public Future<SimpleHttpResponse> doHTTPJSONRequest(Object json, String targetURL, Address address, String event) {
        return doHTTPJSONRequest(json, targetURL, null, null, address, event, 3, true);
    }

    public Future<SimpleHttpResponse> doHTTPJSONRequest(Object json, String targetURL, Address address, String event, boolean reRegister) {
        return doHTTPJSONRequest(json, targetURL, null, null, address, event, 3, reRegister);
    }

    protected Future<SimpleHttpResponse> doHTTPJSONRequest(Object jsonObject, String targetURL, String username, String password, final Address address, final String event, final int retry, final boolean reRegister) {
        String url;
        if (!targetURL.toLowerCase().matches("^\\w+://.*")) {
            url = "http://" + targetURL;
        } else {
            url = targetURL;
        }
        HttpPost httpRequest = new HttpPost(URI.create(url));

        // The body is serialized once, and the same string feeds the async entity producer below.
        String content = JsonHelper.toString(jsonObject);
        httpRequest.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));

        httpRequest.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
        if (username != null && password != null) {
            httpRequest.addHeader("Authorization", encodeBasicAuth(username, password));
        }
        // Uses the normalized URL as the cache key. The call may block while the proxy search is
        // still pending.
        InetSocketAddress proxyAdress = proxy.getProxyAdress(url);
        httpRequest.setConfig(configure(proxyAdress));

        Log.jlog.debug("Starting Request to target: " + targetURL);
        
        CloseableHttpAsyncClient closeableHttpClient = null;
        try {
            // Errors while building the client are only logged.
            closeableHttpClient = clientWithOwnRequest.getCloseableHttpClient();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            Log.jlog.error(e);
        }
        FutureCallback<SimpleHttpResponse> responseCallback = new FutureCallback<SimpleHttpResponse>() {
            @Override
            public void completed(SimpleHttpResponse result) {
                int statusCode = result.getCode();
                String responseString = result.getBodyText();
                Log.jlog.debug("Request completed for: " + targetURL + " with status " + statusCode + ": " + responseString);

                // On a 307 or 302 with retries left, the same body is resent to the same URL with
                // retry - 1. Starting from 3, that is at most three resends. The redirect reply
                // itself is still passed to handleComplete.
                if ((statusCode == HttpStatus.SC_TEMPORARY_REDIRECT || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) && retry > 0) {
                    doHTTPJSONRequest(jsonObject, url, username, password, address, event, retry - 1, reRegister);
                }
                handleComplete(responseString, statusCode, address, event, reRegister);
            }

            @Override
            public void failed(Exception ex) {
                // With retries left, the proxy search is restarted and the callback thread sleeps
                // one second before resending. Once retries are used up, the failure is only
                // logged.
                if (retry > 0){
                    try {
                        Log.jlog.debug("Retrying failed request for " + targetURL + " -> updating proxy");
                        proxy.reinit();
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    doHTTPJSONRequest(jsonObject, url, username, password, address, event, retry - 1, reRegister);
                }
                Log.jlog.error("Request failed", ex);
            }

            @Override
            public void cancelled() {
            }
        };
        StringAsyncEntityProducer dataProducer = new StringAsyncEntityProducer(content, ContentType.APPLICATION_JSON) {
            @Override
            public long getContentLength() {
                // Reports the length in UTF-8 bytes rather than characters. For example, "ä"
                // counts as 2.
                return content.getBytes(StandardCharsets.UTF_8).length;
            }
        };
        return closeableHttpClient.execute(
                new BasicRequestProducer(httpRequest, dataProducer),
                SimpleResponseConsumer.create(), responseCallback);
    }

    /**
     * Builds the header value from "user:password" as UTF-8 bytes in Base64, prefixed with "Basic
     * ".
     */
    public String encodeBasicAuth(String username, String password) {
        Base64 base64 = new Base64();
        String userpassencoded = new String(base64.encode((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return ("Basic " + userpassencoded);
    }

    /**
     * Without a proxy address, the request gets a default config and connects directly.
     */
    protected RequestConfig configure(InetSocketAddress proxyAdress) {
        RequestConfig.Builder builder = RequestConfig.custom();
        if (proxyAdress != null) {
            HttpHost proxyHost = new HttpHost(proxyAdress.getHostName(), proxyAdress.getPort());
            builder.setProxy(proxyHost);
            Log.jlog.debug("Requestconfig proxy set to " + proxyHost.getHostName() + ":" + proxyHost.getPort());
        }
        return builder.build();
    }

    private void handleComplete(String responseString, int statusCode, Address address, String event, boolean reRegister) {
        // The body must be a JSON object, because it is parsed before any status check.
        JsonObject body = new JsonObject(responseString);
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("message", body);
        map.put("reRegister", reRegister);

        // A reply with error > 0 is not published on the requested address. It is only forwarded
        // to RESPONSE_PAIRING when the status is 599 or the event was checktoken.
        if (body.getInteger("error") != null && body.getInteger("error") > 0) {
            Log.jlog.warn("ResponseError: " + body.getString("message"));
            // status 599 or a failed token check is reported to the pairing address as a checktoken event
            if (statusCode == 599 || event.equals(InSignPairingMethod.checktoken.name())) {
                // Renames the event so pairing listeners see any such error as a checktoken
                // result.
                map.put("event", InSignPairingMethod.checktoken.name());
                getVertxManager().getEventBus().publish(Address.RESPONSE_PAIRING.name(), new JsonObject(map));
            }
        } else {
            // The published message carries the event name, the parsed reply under "message", and
            // the reRegister flag.
            getVertxManager().getEventBus().publish(address.name(), new JsonObject(map));
        }
    }


    public INotificationSender getNotificationSender() {
        return notificationSender;
    }

    public IVertxManager getVertxManager() {
        return vertxManager;
    }
}
