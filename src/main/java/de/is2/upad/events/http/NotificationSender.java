/*
 * Builds the JSON bodies for the server's sign-process, store and mobile-pairing endpoints and
 * passes each one to RequestHelper. RequestHelper posts the body asynchronously and publishes the
 * reply on the RESPONSE_PROCESS or RESPONSE_PAIRING event-bus address, under the endpoint's method
 * name as event. Session id, pairing token, user id, document data and the server URL are all read
 * from the shared StatusKeeper, so pairing data has to be stored there before most of these calls
 * are useful. Each request method gets its base URL from getUriBuilder and returns without sending
 * when no URL is known. Only registerClient hands the response Future back to its caller.
 */
package de.is2.upad.events.http;

import de.is2.sign.service.rest.json.JSONCheckTokenInput;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.JSONUnpairInput;
import de.is2.sign.service.rest.json.JSONWaitForNotification;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.insigncom.VertxBus.InSignPairingMethod;
import de.is2.upad.insigncom.VertxBus.InSignProcessMethod;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class NotificationSender implements INotificationSender{

    @Autowired
    private StatusKeeper status;

    @Autowired
    private RequestHelper requestHelper;

    @Autowired
    private IVertxManager vertxManager;

    /**
     * Keyed by the given time, so a second call with the same time replaces the earlier entry
     * instead of adding one.
     */
    private ConcurrentHashMap<Long, float[]> pointcollector = new ConcurrentHashMap<>();

    public void addToPoinatcollector(long time, float oldX, float oldY, float newX, float newY) {
        // Entry layout is {oldX, oldY, newX, newY, time}, with the time stored as a float.
        this.pointcollector.put(time, new float[] {oldX, oldY, newX, newY, time});
    }

    public void resetPointcollector(){
        // Swaps in a new map rather than clearing the old one.
        this.pointcollector = new ConcurrentHashMap<>();
    }

    /**
     * Tells the server that the user aborted the process. It records UNTERSCHRIFT_ABBRUCH as the
     * last notification and then posts a sendnotify with ready set to false.
     */
    public void cancelNotification() {
        URIBuilder uriBuilder = getUriBuilder("rest/signprocess");

        // A session id is required. Without one, neither the last notification is recorded nor
        // anything sent.
        if (uriBuilder == null || status == null || status.getPairingResult() == null || status.getPairingResult().getSessionid() == null){
            return;
        }

        status.setLastNotification(NotificationId.UNTERSCHRIFT_ABBRUCH);

        JSONClientNotification notification = new JSONClientNotification();
        notification.setClienttype("pc");
        notification.setNotificationid(NotificationId.UNTERSCHRIFT_ABBRUCH.name());
        notification.setNotification("Prozess wurde vom Benutzer abgebrochen.");
        notification.setReady(false);

        JSONSendNotification json = new JSONSendNotification();
        json.setSessionid(status.getPairingResult().getSessionid() != null ? status.getPairingResult().getSessionid() : "NO_SESSION");
        json.setClienttype("upad");
        json.setNotification(notification);
        InSignProcessMethod method = InSignProcessMethod.sendnotify;
        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PROCESS, method.name());
    }

    @Override
    public void errorNotification(final String error) {
        // getUriBuilder strips the trailing slash, so this resolves to the same path as in
        // cancelNotification.
        URIBuilder uriBuilder = getUriBuilder("rest/signprocess/");

        if (uriBuilder == null || status == null || status.getPairingResult() == null || status.getPairingResult().getSessionid() == null){
            return;
        }

        status.setLastNotification(NotificationId.FEHLER);

        JSONClientNotification notification = new JSONClientNotification();
        notification.setClienttype("pc");
        notification.setNotificationid(NotificationId.FEHLER.name());
        notification.setNotification(error);
        // The title is the error text plus ".title", so "timeout" is sent with the title
        // "timeout.title".
        notification.setNotificationTitle(error + ".title");
        notification.setReady(false);

        JSONSendNotification json = new JSONSendNotification();
        json.setSessionid(status.getPairingResult().getSessionid() != null ? status.getPairingResult().getSessionid() : "NO_SESSION");
        json.setClienttype("upad");
        json.setNotification(notification);
        InSignProcessMethod method = InSignProcessMethod.sendnotify;
        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PROCESS, method.name());
    }

    /**
     * Signals the server with ready set to true that the device can take further messages. Only
     * the URL is checked first.
     */
    public void sendReadyNotification(){
        URIBuilder uriBuilder = getUriBuilder("rest/signprocess");

        if (uriBuilder == null){
            return;
        }

        JSONClientNotification notification = new JSONClientNotification();
        notification.setClienttype("pc");
        notification.setNotificationid(NotificationId.SMARTPHONE_READY.name());
        notification.setNotification("Bereit um weitere Nachrichten zu verarbeiten.");
        notification.setReady(true);

        JSONSendNotification json = new JSONSendNotification();
        // Reads the pairing result without a null check, so a pairing result must already exist
        // when this is called.
        json.setSessionid(status.getPairingResult().getSessionid() != null ? status.getPairingResult().getSessionid() : "NO_SESSION");
        json.setClienttype("upad");
        json.setNotification(notification);
        InSignProcessMethod method = InSignProcessMethod.sendnotify;

        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PROCESS, method.name());
    }


    /**
     * Fills in session, document, signature, position and pairing data from the status on the
     * caller's object, then posts it. The argument is changed in place.
     */
    public void sendSignatureData(JSONStoreSignature json) {
        // Starts with an empty base path because the store path depends on the batch check below.
        URIBuilder builder = getUriBuilder("");

        if(builder == null || json == null || status == null || status.getPairingResult() == null){
            return;
        }

        // add some additiona data
        json.setSessionid(status.getPairingResult().getSessionid());
        json.setClienttype("upad");
        json.setDocid(status.getDocID());
        json.setSignatureid(status.getSignatureID());
        json.setImei("12345");
        //pairingToken aus dem pairing
        json.setPairingToken(status.getPairingResult().getPairingToken());
        //user aus dem pairing
        json.setUser(status.getPairingResult().getUserID());
        json.setPosition(status.getPositionobj());

        InSignProcessMethod method = InSignProcessMethod.signature;

        // With a non-blank batch id the target is
        // base/batchsignature/signature?batchid=<id>&signLevel=AES. Otherwise it is
        // base/rest/store/signature.
        if (StringUtils.isNotBlank(status.getBatchSignatureid())){
            builder.appendPath("batchsignature").appendPath(method.name()).addParameter("batchid", status.getBatchSignatureid()).addParameter("signLevel", "AES");
        }else{
            builder.appendPath("rest/store").appendPath(method.name());
        }

        requestHelper.doHTTPJSONRequest(json, builder.toString(), Address.RESPONSE_PROCESS, method.name());
    }

    /**
     * Asks the server to remove the pairing identified by the stored token, user and session. The
     * reply goes to RESPONSE_PAIRING.
     */
    @Override
    public void unpairmobile() {
        URIBuilder uriBuilder = getUriBuilder("rest/mobilepairing");

        // hasUrl looks only at the URL in the upad code. Without it nothing is sent, even if the
        // pairing result carries a URL.
        if (uriBuilder == null || !hasUrl() || !hasToken()){
            return;
        }
        JSONUnpairInput json = new JSONUnpairInput();
        json.setPairingToken(status.getPairingResult().getPairingToken());
        json.setUserID(status.getPairingResult().getUserID());
        json.setSessionid(status.getPairingResult().getSessionid());
        InSignPairingMethod method = InSignPairingMethod.unpair;
        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PAIRING, method.name());
    }

    /**
     * Starts pairing with the code taken from the upad code and a fixed device name and id. The
     * reply goes to RESPONSE_PAIRING.
     */
    @Override
    public void pairmobile() {
        URIBuilder uriBuilder = getUriBuilder("rest/mobilepairing");

        if (uriBuilder == null){
            return;
        }

        JSONMobilePairingInput json = new JSONMobilePairingInput();
        // Requires a non-null upad code, because getUpadCode() is dereferenced without a check.
        json.setPairingCode(status.getUpadCode().getCode() != null ? status.getUpadCode().getCode() : "NO_SESSION");
        json.setDeviceDisplayName("U-Pad");
        json.setDeviceID("UPAD");
        InSignPairingMethod method = InSignPairingMethod.pairmobile;
        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PAIRING, method.name());
    }

    /**
     * Asks the server whether the stored pairing token is still valid for the user. RequestHelper
     * publishes both a success and an error reply for this event on RESPONSE_PAIRING.
     */
    @Override
    public void checkToken() {
        URIBuilder uriBuilder = getUriBuilder("rest/mobilepairing");

        if (uriBuilder == null || !hasUrl() || !hasToken()){
            return;
        }

        JSONCheckTokenInput json = new JSONCheckTokenInput();
        json.setPairingToken(status.getPairingResult().getPairingToken());
        json.setUserID(status.getPairingResult().getUserID());
        InSignPairingMethod method = InSignPairingMethod.checktoken;
        requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PAIRING, method.name());
    }


    /**
     * Returns null when there is no URL, no pairing result, or a pairing result whose error is
     * non-zero. Otherwise it returns the request's Future. reRegister is passed through and
     * appears as a field in the published reply.
     */
    @Override
    public Future<SimpleHttpResponse> registerClient(boolean reRegister) {
        URIBuilder uriBuilder = getUriBuilder("rest/signprocess");

        if (uriBuilder == null || status.getPairingResult() == null || status.getPairingResult().getError() != 0) {
            return null;
        }

        JSONWaitForNotification json = new JSONWaitForNotification();
        json.setSessionid(status.getPairingResult() != null && status.getPairingResult().getSessionid() != null ? status.getPairingResult().getSessionid() : "NO_SESSION");
        json.setClienttype("upad");
        json.setUserID(status.getPairingResult().getUserID());
        json.setPairingToken(status.getPairingResult().getPairingToken());
        InSignProcessMethod method = InSignProcessMethod.registerclient;
        return requestHelper.doHTTPJSONRequest(json, uriBuilder.appendPath(method.name()).toString(), Address.RESPONSE_PROCESS, method.name(), reRegister);
    }


    private URIBuilder getUriBuilder(String basepath) {
        String urlFromPairingResult = getUrlFromPairingResult();
        String urlFromUpadCode = getUrlFromUpadCode();
        // The URL from the upad code takes precedence over the one from the pairing result.
        String insignURL = urlFromUpadCode != null ? urlFromUpadCode : urlFromPairingResult;

        if (StringUtils.isBlank(insignURL)){
            return null;
        }

        try {
            URIBuilder builder = new URIBuilder(StringUtils.removeEnd(insignURL,"/"));

            if (StringUtils.isNotBlank(basepath)){
                builder.appendPath(StringUtils.removeStart(StringUtils.removeEnd(basepath,"/"), "/"));
            }

            return builder;

        } catch (URISyntaxException e) {
            Log.jlog.error(e.getMessage());
        }

        return null;
    }

    private String getUrlFromUpadCode() {
        if (status == null || status.getUpadCode() == null || StringUtils.isBlank(status.getUpadCode().getInsignURL())){
            return null;
        }

        return status.getUpadCode().getInsignURL();
    }

    private String getUrlFromPairingResult() {
        if (status == null || status.getPairingResult() == null || StringUtils.isBlank(status.getPairingResult().getInsignURL())){
            return null;
        }

        return status.getPairingResult().getInsignURL();
    }


    /**
     * Checks only that the token is non-null. An empty token counts as present.
     */
    private boolean hasToken() {
        return status != null &&
                status.getPairingResult() != null &&
                status.getPairingResult().getPairingToken() != null;
    }

    /**
     * Unlike getUrlFromUpadCode, this accepts a blank URL as long as it is non-null.
     */
    private boolean hasUrl() {
        return status != null && status.getUpadCode() != null && status.getUpadCode().getInsignURL() != null;
    }

    public StatusKeeper getStatus() {
        return status;
    }

    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    public IVertxManager getVertxManager() {
        return vertxManager;
    }
}
