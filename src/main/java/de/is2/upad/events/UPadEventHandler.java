/*
 * Connects a signature pad to the event bus: at startup it registers three bus consumers, and one
 * lock makes them handle messages one at a time. Pad commands, signing notifications and pairing
 * responses are routed to the current pad bridge. The bridge is chosen lazily by getBridge. It
 * reuses a listed bridge that is still available, or else stops the listed bridges and probes
 * every UPadBridge bean in the application context, keeping the first whose device appears within
 * five seconds. Signing starts only after the key in the signature metadata passes a checksum
 * check, and the accepted metadata is then copied into the shared StatusKeeper. A handler
 * exception leads to an error notification, unpairing of the mobile and a stop and re-detection of
 * the bridge.
 */
package de.is2.upad.events;

import de.getinsign.helper.MobileEncryptionUtil;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.encryption.IEncryptionUtil;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.INotificationSender;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus;
import de.is2.upad.logging.Log;
import de.is2.upad.security.SHA256Checksum;
import de.is2.upad.util.StatusKeeper;
import de.is2.upad.util.Version;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UPadEventHandler {

	public static final String CLIENT_TYPE = "upad";

	/**
	 * Base64 EC keys accepted as the server's public key check. hasValidPublicKeyCheck needs an
	 * exact string match, so any change in encoding or whitespace rejects the key.
	 */
	private static final Set<String> KNOWN_CHECK_KEYS = new HashSet<>();
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private IVertxManager vertxManager;
	/**
	 * Minutes without activity after which the mobile is unpaired on the next NO_NOTIFICATION
	 * poll; waitTimetoUnpair turns this into milliseconds.
	 */
	@Value("${upad.unpair.after.minutes}")
	private long unpairMinutes;
	/**
	 * When false, showPairingcode shows nothing on the pad.
	 */
	@Value("${upad.port.random}")
	private boolean useRandomPort;

	/**
	 * Epoch-millisecond deadline, moved to now plus waitTimetoUnpair by each registerclient
	 * notification other than NO_NOTIFICATION. It starts at 0, so a NO_NOTIFICATION that comes
	 * before any other notification unpairs at once, unless the setter was used.
	 */
	private long timeStamptoUnpair;

	/**
	 * Selected bridge. resetBridge and killBridge set it to null so that the next getBridge
	 * chooses again.
	 */
	private UPadBridge bridge = null;
	/**
	 * Bridges that initialized and found a device. disconnectOtherPads sets it to null, so it is
	 * always read through getBridgeList.
	 */
	private ArrayList<UPadBridge> bridgeList;
	
	private byte[] backgroundImageb64;

	private long localhostConnection = 0;

	@Autowired
	private StatusKeeper status;
	@Autowired
	private IEncryptionUtil encryptionUtil;
	@Autowired
	private INotificationSender notificationSender;
	/**
	 * bridgelock guards bridge selection in getBridge, and eventlock makes the bus consumers
	 * handle one message at a time.
	 */
	private Lock bridgelock = new ReentrantLock();
	private Lock eventlock = new ReentrantLock();

	static {
		KNOWN_CHECK_KEYS.add(
				"MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEuRp9n8QqS7IrI3hn47VC4eA5kYzGfKZ4JIIPgorArg/MN75tXAsWb9LPkS+bkmdZ//lq/wL1fee0DZPOuyJgnKZHwNcfSY7ZCXTJEe9G3LC0+YOWx1vVc7QgOYQQOmp5"
				);
	}

	/**
	 * Runs after injection. Each consumer holds eventlock for the whole handling, error recovery
	 * included, and the finally block releases it even after the return in the catch.
	 */
	@PostConstruct
	public void start() {

		// Messages here are JSON with "event", "message" and an optional "reRegister" flag.
		getVertxManager().getEventBus().consumer(VertxBus.Address.RESPONSE_PROCESS.name(), (Message<JsonObject> message) -> {
			eventlock.lock();
			try {
				handleProcessResponses(message);
			} catch (Exception e) {
				handleException(e);
				return;
			} finally {
				eventlock.unlock();
			}
		});

		getVertxManager().getEventBus().consumer(VertxBus.Address.RESPONSE_PAIRING.name(), (Message<JsonObject> message) -> {
			eventlock.lock();
			try {
				handlePairingResponses(message);
			} catch (Exception e) {
				handleException(e);
				return;
			} finally {
				eventlock.unlock();
			}
		});

		// Messages here are a bare UPadMethod name.
		getVertxManager().getEventBus().consumer(VertxBus.Address.REQUEST.name(), (Message<String> message) -> {
			eventlock.lock();
			try {
				handleRequests(message);
			} catch (Exception e) {
				handleException(e);
				return;
			} finally {
				eventlock.unlock();
			}
		});
	}

	/**
	 * Shows the event bus port as the pairing code, so port 8443 appears as "8443". getBridge may
	 * have to detect a pad first and throws NO_PAD_AVAILABLE_EX if none answers.
	 */
	private void showPairingcode() throws UPadException {
		if (useRandomPort) {
			getBridge().showCode(vertxManager.getPort() + "");
		}

	}

	/**
	 * Recovery waits one second and swallows an interrupt during the wait. It reports the
	 * UPadException's own message, or a generic pad error for other exceptions, then unpairs the
	 * mobile, stops the bridge and re-detects it. A failure during the reset is only logged, so
	 * nothing is rethrown to the consumer.
	 */
	private void handleException(Exception e) {
		Log.jlog.error(e);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		if (e instanceof UPadException) {
			getNotificationSender().errorNotification(e.getMessage());
		} else {
			getNotificationSender().errorNotification(UPadException.PAD_ERROR_EX.getMessage());
		}
		getNotificationSender().unpairmobile();
		stopBridge();
		try {
			resetBridge();
		} catch (Exception e1) {
			Log.jlog.error(e1);
		}

	}

	/**
	 * Dropping the reference makes getBridge reuse an available listed bridge or probe again.
	 * cancelSign then clears any open signing on the bridge now selected.
	 */
	private void resetBridge() throws UPadException {
		this.bridge = null;
		getBridge();
		cancelSign();
	}

	/**
	 * Dispatches on an exact match of the body with an enum name; any other string is ignored.
	 */
	private void handleRequests(Message<String> message) throws UPadException {
		Log.jlog.debug("Insign Request: " + message.body());

		if (VertxBus.UPadMethod.CODE_RECEIVED.name().equals(message.body())) {
			getBridge(); // ensure Bridge is present
			getNotificationSender().pairmobile();

		} else if (VertxBus.UPadMethod.KILL.name().equals(message.body())) {
			getNotificationSender().unpairmobile();
			stopBridge();

		}
		else if (VertxBus.UPadMethod.IDLE.name().equals(message.body())) {
			// Pad weiterhin leuchten lassen
		} else if (VertxBus.UPadMethod.DETECTION.name().equals(message.body())) {
			// Redetects the pad and then shows the pairing code.
			resetBridge();
			showPairingcode();

		} else if (VertxBus.UPadMethod.GET_STATUS.name().equals(message.body())) {
			// Also cancels any signing in progress on the pad.
			getNotificationSender().checkToken();
			getBridge().cancelSign();
		} else if (VertxBus.UPadMethod.CONFIRM.name().equals(message.body())) {
			getBridge().confirmSign();
		} else if (VertxBus.UPadMethod.CANCEL.name().equals(message.body())) {
			getBridge().cancelSign();
		} else if (VertxBus.UPadMethod.DELETE.name().equals(message.body())) {
			getBridge().clearDisplay();
		} else if (VertxBus.UPadMethod.READY.name().equals(message.body())) {
			// Builds a synthetic registerclient response with error 0 and notification
			// SELF_NOTIFY, then publishes it to RESPONSE_PROCESS, which makes
			// handleProcessResponses register the client again with reRegister false.
			Log.jlog.debug("Re-register issued by timeout on /ready");
			JSONWaitForNotificationResponse newnotification = new JSONWaitForNotificationResponse();
			newnotification.setError(0);
			JSONClientNotification jsonClientNotification = new JSONClientNotification();
			jsonClientNotification.setNotificationid("SELF_NOTIFY");
			newnotification.setNotification(jsonClientNotification);
			JsonObject newjsonObject = new JsonObject();
			newjsonObject.put("event", VertxBus.InSignProcessMethod.registerclient.name());
			newjsonObject.put("message", new JsonObject(JsonHelper.toString(newnotification)));
			newjsonObject.put("reRegister", false);
			getVertxManager().getEventBus().publish(VertxBus.Address.RESPONSE_PROCESS.name(), newjsonObject);
		}
	}

	private void handleProcessResponses(Message<JsonObject> message) throws UPadException {
		JsonObject jsonObject = message.body();
		final String method = jsonObject.getString("event");
		// A missing flag counts as true, so ordinary responses re-register after each handled
		// notification.
		boolean reRegister = jsonObject.getBoolean("reRegister", true );
		JsonObject response = jsonObject.getJsonObject("message");
		// The same message body also gives the error code that register maps to an outcome.
		final JSONBasicResult basicResult = response.mapTo(JSONBasicResult.class);
		Log.jlog.debug("ProcessResponse: " + method);
		// Only registerclient events change state; the other two event names are accepted without
		// action.
		if (VertxBus.InSignProcessMethod.registerclient.name().equals(method)) {
			
			JSONWaitForNotificationResponse fromJson = response.mapTo(JSONWaitForNotificationResponse.class);
						
			// Save sessionid, tan, batch signatureid for further processing
			if (StringUtils.isNotBlank(fromJson.getSessionid())) {
				status.getPairingResult().setSessionid(fromJson.getSessionid());
			}
			if (StringUtils.isNotBlank(fromJson.getTransaktionsnummer())) {
				status.setTan(fromJson.getTransaktionsnummer()); // TAN number
			}
			// Unlike the session id and the TAN, the batch id is stored without a blank check.
			status.setBatchSignatureid(fromJson.getBatchSignatureid());
			final JSONClientNotification notification = fromJson.getNotification();
			// With no notification there is nothing more to do, and no re-registration either.
			if (notification == null) {
				return;
			}

			final String notificationID = notification.getNotificationid();
			Log.jlog.debug("Listener received notification: " + notificationID);

			// With unpairMinutes 10, a metadata notification at time t keeps the mobile paired
			// until a NO_NOTIFICATION poll arrives after t + 600000 ms.
			if (false == NotificationId.NO_NOTIFICATION.name().equals(notificationID)) {
				// Aktion muss durchgeführt werden
				timeStamptoUnpair = System.currentTimeMillis() + waitTimetoUnpair();
			}

			// SELF_NOTIFY comes only from the READY request. It always registers with reRegister
			// false, whatever the message flag says.
			if ("SELF_NOTIFY".equals(notificationID)) {
				register(basicResult, false);
			} else if (NotificationId.NO_NOTIFICATION.name().equals(notificationID)) {

				// Once the deadline has passed, the branch unpairs and cancels signing without
				// registering again, so polling stops here.
				if (System.currentTimeMillis() > timeStamptoUnpair) {
					// Unpair the smartphone once the wait time has passed
					getNotificationSender().unpairmobile();
					// Close an open signature process
					sendCancelSign();
				} else {
					if (reRegister) {
						register(basicResult);
					}
				}
			} else if (NotificationId.UNTERSCHRIFT_METADATEN.name().equals(notificationID)) {
				// The metadata is a JSON string nested inside the notification. If startSigning
				// throws, the re-registration is skipped and handleException runs.
				JSONInsignSignatureMetadata meta = (JSONInsignSignatureMetadata) JsonHelper
						.fromString(fromJson.getNotification().getNotification(), JSONInsignSignatureMetadata.class);
				startSigning(meta);
				if (reRegister) {
					register(basicResult);
				}
			} else if (NotificationId.UNTERSCHRIFT_ABBRUCH.name().equals(notificationID)) {
				getBridge().cancelSign();
				if (reRegister) {
					register(basicResult);
				}
			} else if (NotificationId.SMARTPHONE_UNPAIRED.name().equals(notificationID)) {
				// The client is not registered again after unpairing.
				showPairingcode();
			} else {
				Log.jlog.debug("Listener: Ignoring " + notificationID);
			}
		} else if (VertxBus.InSignProcessMethod.signature.name().equals(method)) {
			
		} else if (VertxBus.InSignProcessMethod.sendnotify.name().equals(method)) {

		}
	}

	/**
	 * The error code is mapped as follows. Error 0 with an available bridge registers the client,
	 * 2 gives SIGNATURE_FAILURE_EX and 1 gives SIGNATURE_QUALITY_EX. Anything else, including a
	 * null result or error 0 with no available bridge, gives NO_PAD_AVAILABLE_EX.
	 * isBridgeAvailable never triggers detection.
	 */
	private Future<SimpleHttpResponse> register(final JSONBasicResult basicResult, boolean reRegister) throws UPadException {
		if (basicResult != null && basicResult.getError().intValue() == 0 && isBridgeAvailable()) {

			return getNotificationSender().registerClient(reRegister);

		} else if (basicResult != null && basicResult.getError().intValue() == 2) {
			throw UPadException.SIGNATURE_FAILURE_EX;
		} else if (basicResult != null && basicResult.getError().intValue() == 1) {
			throw UPadException.SIGNATURE_QUALITY_EX;
		} else {
			throw UPadException.NO_PAD_AVAILABLE_EX;
		}
	}

	/**
	 * Overload that registers with reRegister true.
	 */
	private Future<SimpleHttpResponse> register(final JSONBasicResult basicResult) throws UPadException {
		return register(basicResult, true);
	}

	/**
	 * The three event checks are separate ifs, and each looks at the same event name.
	 */
	private void handlePairingResponses(final Message<JsonObject> message) throws UPadException {

		JsonObject jsonObject = message.body();

		String method = jsonObject.getString("event");
		JsonObject response = jsonObject.getJsonObject("message");
		final JSONBasicResult basicResult = response.mapTo(JSONBasicResult.class);
		Log.jlog.debug("PairingResponse: " + method);
		if (VertxBus.InSignPairingMethod.pairmobile.name().equals(method)) {
			// The pairing reply carries no URL, so the URL and code come from the stored pad code,
			// which codehasChanged later compares against.
			JSONUpadPairingResult pairResult = response.mapTo(JSONUpadPairingResult.class);
			pairResult.setInsignURL(status.getUpadCode().getInsignURL());

			status.setCode(status.getUpadCode().getCode());

			// Are the return data valid right now?
			if (StringUtils.isNotBlank(pairResult.getUserID())) {
				// Save the validated pairing result for further processing
				status.setPairingResult(pairResult);
				// No error after validating the userid
				if (basicResult.getError().intValue() == 0) {
					register(basicResult);
				}
			}
		}
		if (VertxBus.InSignPairingMethod.unpair.name().equals(method)) {
			/**
			 * The mobile phone was unpaired
			 */
			showPairingcode();
		}
		if (VertxBus.InSignPairingMethod.checktoken.name().equals(method)) {
			/**
			 * Unpair on an error or when the pairing data no longer matches
			 */
			if (basicResult.getError() != null && basicResult.getError().intValue() > 0 || codehasChanged()
					|| StringUtils.isBlank(status.getPairingResult().getPairingToken())
					|| StringUtils.isBlank(status.getPairingResult().getUserID())) {
				sendCancelSign();
				getNotificationSender().unpairmobile();
			}
		}
	}

	/**
	 * The public key may take the form "key:::checksum", so "ABC:::XYZ" gives key "ABC" and
	 * checksum "XYZ". A non-blank publicKeyCheck demands that form and selects ECDSA validation;
	 * otherwise the injected encryption utility checks the pair. A key without a separator and no
	 * publicKeyCheck leaves valid true and hasChecksum false.
	 */
	private void startSigning(JSONInsignSignatureMetadata meta) throws UPadException {

		boolean valid = true;
		boolean hasChecksum = false;
		String publicKey = meta.getPublickey();
		String publicKeyCheck = meta.getPublicKeyCheck();

		if (StringUtils.isNotBlank(publicKeyCheck) && (publicKey == null || !publicKey.contains(":::") ||
				publicKey.split(":::").length <= 1)) {
			Log.jlog.error("Checksum for public key is required when EC is used for public key check. Got public key: " + publicKey);
			abortOnInvalidKeyChecksum();
			valid = false;
		}

		// split drops trailing empty parts, so "ABC:::" yields one element and counts as having no
		// checksum.
		if (null != publicKey && publicKey.contains(":::")) {
			String[] publicKeySeperated = publicKey.split(":::");
			if ( null != publicKeySeperated && publicKeySeperated.length > 1) {
				hasChecksum = true;
				String key = publicKeySeperated[0];
				String checksum = publicKeySeperated[1];
				
				if (StringUtils.isNotBlank(publicKeyCheck)) {
					valid = validateBioDataKeyChecksumEC(publicKeyCheck, key, checksum, meta);
				}
				else {
					valid = validateBioDataKeyChecksumRSA(key, checksum, meta);
				}
				
			}
		}
		if (valid) {
			// Requires a pairing result to be stored already, as it is after a successful
			// pairmobile.
			status.getPairingResult().setSessionid(meta.getSessionid());
			status.setDocID(meta.getDocid()); // store document for validation
			// upon notification
			status.setSignatureID(meta.getSignatureid());
			status.setPosition(meta.getPositionAsJSONString()); // Store position
			// of the signature.
			status.setPositionobj((JSONPagePosition) JsonHelper.fromString(meta.getPositionAsJSONString(), JSONPagePosition.class));
			status.setPageAspectRatio(meta.getPageAspectRatio());
			status.setRole(meta.getRole());
			status.setAnrede(meta.getAnrede());
			status.setVorname(meta.getVorname());
			status.setNachname(meta.getNachname());
			status.setGebdat(meta.getGebdat());
			status.setOrt(meta.getOrt());
			status.setInfostring(meta.getInfostring());
			status.setDocumenttype(meta.getDocumenttype());
			status.setTan(meta.getTanumber());
			status.setDocchecksum(meta.getDocchecksum());
			status.setDocname(meta.getDocname());
			// After a successful check, logAndSetPublicKeyIfValid has already replaced the
			// metadata key with the bare key, so no checksum suffix is stored here.
			status.setPublicKey(meta.getPublickey());
			status.setPublicKeyCheck(meta.getPublicKeyCheck());
			status.setHasChecksum(hasChecksum);
			status.setOneTimePassword(meta.getOneTimePassword());
			status.setLastNotification(NotificationId.UNTERSCHRIFT_METADATEN);

			// A first startSign failure is taken as a leftover signing process: it is cancelled
			// and the start is retried once. A second failure propagates to handleException.
			final UPadBridge selectedBridge = getBridge();
			try {
				selectedBridge.startSign();
			} catch (UPadException e) {
				Log.jlog.debug("Signaturprozess vorhanden, probiere es erneut.");
				cancelSign();
				selectedBridge.startSign();
			}
		}
	}

	/**
	 * Uses the field directly rather than getBridge, so it never triggers detection; errors are
	 * only logged.
	 */
	private void cancelSign() {
		try {
			if (bridge != null) {
				bridge.cancelSign();
			}
		} catch (Exception e1) {
			Log.jlog.error(e1);
		}

	}

	private void setLED_OFF() {
		try {
			if (bridge != null) {
				bridge.setLED_OFF();
			}
		} catch (Exception e1) {
			Log.jlog.error(e1);
		}

	}

	/**
	 * Returns true if any of the three values is missing. Otherwise it returns true when the
	 * stored URL or code differs from the current pad code.
	 */
	private boolean codehasChanged() {
		if (status.getPairingResult() == null || status.getUpadCode() == null || status.getCode() == null) {
			return true;
		} else {
			return false == status.getPairingResult().getInsignURL().equals(status.getUpadCode().getInsignURL())
					|| false == status.getCode().equals(status.getUpadCode().getCode());
		}

	}

	/**
	 * The local cancel runs even when notifying through the bridge fails.
	 */
	private void sendCancelSign() {
		if (bridge != null) {
			try {
				bridge.sendCancelSign();
			} catch (UPadException e) {
				e.printStackTrace();
			}
		}
		// Lokal den Signaturvorgang beenden
		cancelSign();
	}

	/**
	 * Requires an available bridge and a pad code that has an inSign URL.
	 */
	public boolean isBridgeConfigured() {
		if (bridge != null) {

			return bridge.isAvailable() && status != null && status.getUpadCode() != null
					&& status.getUpadCode().getInsignURL() != null;
		} else {
			return false;
		}
	}

	public boolean isBridgeAvailable() {
		if (bridge != null) {
			return bridge.isAvailable();
		} else {
			return false;
		}
	}

	/**
	 * The bridge stays in bridgeList, so a later getBridge can select it again while it reports
	 * itself available.
	 */
	public void killBridge() {
		stopBridge();
		bridge = null;
	}

	public void stopBridge() {
		Log.jlog.error("Listener: stopRun()");
		try {
			if (bridge != null) {
				bridge.stop();
			}
		} catch (UPadException e) {
			Log.jlog.error("Listener: stopRun(): " + e.getMessage(), e);
		}
	}

	/**
	 * For example, 10 minutes gives 10 * 60 * 1000 = 600000 ms.
	 */
	public long waitTimetoUnpair() {
		return unpairMinutes * 60 * 1000;
	}

	/**
	 * Order of choice: the current bridge if available, then the first available listed bridge,
	 * then a fresh probe after stopping all listed bridges. Returns inside the try still release
	 * the lock.
	 */
	public UPadBridge getBridge() throws UPadException {
		bridgelock.lock();// getBridge entfaltet seine Wirkung in Ersteinbindung
							// des Pads

		try {
			if (bridge != null && bridge.isAvailable()) {

				return bridge;
			} else {

				if (false == getBridgeList().isEmpty()) {
					Iterator<UPadBridge> iter = getBridgeList().iterator();
					while (iter.hasNext()) {
						UPadBridge next = iter.next();
						if (next.isAvailable()) {
							bridge = next;
							return bridge;
						}
					}
				}
				// No known bridge is available, detect a new one
				disconnectOtherPads();
				bridge = detectSelectedBridge();
				if (bridge == null) {
					throw UPadException.NO_PAD_AVAILABLE_EX;
				} else {
					// The disconnect listener is attached only to a freshly detected bridge. On
					// disconnect it unpairs the mobile, cancels signing and drops the bridge so
					// that pairing can start over.
					bridge.setDisconnectListerner(() -> {
						// Mobiles Telefon "abmelden"
						getNotificationSender().unpairmobile();

						// Close an open signature process.
						sendCancelSign();

						// Free Resources for new Pairing process
						killBridge();
					});
				}
			}
		} finally {
			bridgelock.unlock();
		}
		return bridge;

	}

	/**
	 * Probes the beans in map order and keeps the first that finds a device. A bridge whose init
	 * throws is stopped. If none is found, the last init exception is rethrown; if no init threw,
	 * null is returned and getBridge turns it into NO_PAD_AVAILABLE_EX.
	 */
	private UPadBridge detectSelectedBridge() throws UPadException {
		Map<String, UPadBridge> bridgeMap = getApplicationContext().getBeansOfType(UPadBridge.class);
		UPadBridge selectedBridge = null;
		if (Log.jlog.isDebugEnabled()) {
			for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()) {
				Log.jlog.debug("Installed Bridge: " + bridge.getValue().getVendorName());
			}
		}
		UPadException initException = null;
		for (Map.Entry<String, UPadBridge> bridge : bridgeMap.entrySet()) {

			try {
				selectedBridge = initBridge(bridge);
			}
			catch(UPadException e) {
				initException = e;
				Log.jlog.debug("Bridge " + bridge.getValue().getVendorName() + " failed to init: ", e);
				try {
					bridge.getValue().stop();
				} catch (UPadException e1) {
					Log.jlog.debug("Bridge " + bridge.getValue().getVendorName() + " failed to stop: ", e1);
				}
			}
			
			if (selectedBridge != null) {
				// The version and background image are set on the chosen bridge before it is
				// returned.
				Version version = new Version();
				selectedBridge.setJarVersionNumber(version.getVersion());
				
				selectedBridge.setBackgroundImage(this.backgroundImageb64);
				
				return selectedBridge;
			}
		}
		if (initException != null && selectedBridge == null) {
			throw initException;
		}
		return selectedBridge;
	}

	/**
	 * initDevice runs, and the bridge is listed, only when findDevice reports a device within the
	 * timeout.
	 */
	private UPadBridge initBridge(Map.Entry<String, UPadBridge> bridge) throws UPadException {		
		UPadBridge selectedBridge = null;
		UPadBridge currentBridge = bridge.getValue();
		currentBridge.init();
		boolean deviceFound = waitForFindBridge(currentBridge);		
		if (deviceFound) { // Bridge Available
			Log.jlog.debug("Available Bridge: " + bridge.getValue().getVendorName());
			selectedBridge = bridge.getValue();
			Log.jlog.debug("Selected Bridge: " + bridge.getValue().getVendorName());
			selectedBridge.initDevice();

			getBridgeList().add(selectedBridge);
		}
		return selectedBridge;
	}
	
	/**
	 * Runs findDevice on a new single-thread executor and waits at most five seconds. A timeout or
	 * interrupt cancels the task with an interrupt, and an execution error is logged. A null or
	 * failed result counts as false, and the executor is shut down on every call.
	 */
	private boolean waitForFindBridge(UPadBridge currentBridge) {
		int timeout = 5;
				
		ExecutorService findExecutor = Executors.newSingleThreadExecutor();
		final Future<Boolean> findDeviceFuture = findExecutor.submit(new Callable<Boolean>() {
		     @Override
		     public Boolean call() {
		          return currentBridge.findDevice();
		     }
		 });
		
		Boolean deviceFound = Boolean.FALSE;
		try {
			deviceFound = findDeviceFuture.get(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException | TimeoutException e) {
			findDeviceFuture.cancel(true);
			Log.jlog.warn("Find device interrupted after " + timeout + "s");
		} catch (ExecutionException e) {
			Log.jlog.error("Error while scanning for devices: ", e);
		} finally {
			findExecutor.shutdown();
		}

		return BooleanUtils.isTrue(deviceFound);
	}

	/**
	 * Stops each listed bridge and removes it when the stop succeeds. The list is then discarded
	 * anyway, so bridges that failed to stop are forgotten too.
	 */
	private void disconnectOtherPads() {
		Iterator<UPadBridge> iter = getBridgeList().iterator();
		while (iter.hasNext()) {
			UPadBridge bridge = iter.next();
			try {
				bridge.stop();
				iter.remove();
			} catch (UPadException e) {
				Log.jlog.error("Could not stop " + bridge.getVendorName() + "Bridge.");
			}
		}
		bridgeList = null;
	}

	private ArrayList<UPadBridge> getBridgeList() {
		if (bridgeList == null) {
			bridgeList = new ArrayList<>();
		}
		return bridgeList;
	}

	/**
	 * The check key must be one of KNOWN_CHECK_KEYS. The SHA256Checksum of the bio key string must
	 * then verify as an ECDSA signature under that check key. Any exception cancels signing and
	 * yields false.
	 */
	private boolean validateBioDataKeyChecksumEC(String publicKeyCheck, String pubKeyBio, String signedChecksum,
			final JSONInsignSignatureMetadata insignSignatureMetadata) {
		if (!hasValidPublicKeyCheck(publicKeyCheck)) {
			return false;
		}

		try {
			ECPublicKey publicKeyCheckEC = MobileEncryptionUtil.convertBase64ToECPublicKey(publicKeyCheck);
			String publicKeyBioChecksum = SHA256Checksum.createChecksum(pubKeyBio);
			boolean valid = MobileEncryptionUtil.verifyECDSA(publicKeyCheckEC, signedChecksum, publicKeyBioChecksum);

			logAndSetPublicKeyIfValid(valid, insignSignatureMetadata, pubKeyBio);
			return valid;
		} catch (Exception e) {
			Log.jlog.error("exception validating the checksum of the public key", e);
			abortOnInvalidKeyChecksum();
			return false;
		}
	}

	/**
	 * An unknown check key also cancels any open signing.
	 */
	private boolean hasValidPublicKeyCheck(String publicKeyCheck) {
		if (KNOWN_CHECK_KEYS.contains(publicKeyCheck)) {
			return true;
		} else {
			Log.jlog.error("public key check from server is unknown: " + publicKeyCheck);
			abortOnInvalidKeyChecksum();
			return false;
		}
	}

	/**
	 * Delegates the key and checksum pair to the injected encryption utility; an exception cancels
	 * signing and yields false.
	 */
	private boolean validateBioDataKeyChecksumRSA(String key, String checksum,
			final JSONInsignSignatureMetadata insignSignatureMetadata) {
		try {
			boolean valid = encryptionUtil.checkBlockWithEncryptedChecksum(key, checksum);
			logAndSetPublicKeyIfValid(valid, insignSignatureMetadata, key);
			return valid;
		} catch (Exception e) {
			Log.jlog.error(e);
			abortOnInvalidKeyChecksum();
			return false;
		}
	}

	/**
	 * On success the metadata key becomes the bare key without ":::checksum". On failure signing
	 * is cancelled and an error is logged.
	 */
	private void logAndSetPublicKeyIfValid(boolean isValidChecksum, final JSONInsignSignatureMetadata insignSignatureMetadata, String key) {
		if (!isValidChecksum) {
			abortOnInvalidKeyChecksum();
			Log.jlog.error(new Exception(
					"Bei der Kommunikation mit inSign ist ein Fehler aufgetreten. Bitte kontaktieren Sie den Betreiber von inSign. (3537)"));
			return;
		}
		insignSignatureMetadata.setPublickey(key);
	}

	/**
	 * Every validation failure path ends here and cancels signing on the current bridge.
	 */
	private void abortOnInvalidKeyChecksum() {
		cancelSign();
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public IVertxManager getVertxManager() {
		return vertxManager;
	}

	public long getTimeStamptoUnpair() {
		return timeStamptoUnpair;
	}

	public void setTimeStamptoUnpair(long timeStamptoUnpair) {
		this.timeStamptoUnpair = timeStamptoUnpair;
	}

	public long getLocalhostConnection() {
		return localhostConnection;
	}

	public void setLocalhostConnection(long localhostConnection) {
		this.localhostConnection = localhostConnection;
	}

	public StatusKeeper getStatus() {
		return status;
	}

	public INotificationSender getNotificationSender() {
		return notificationSender;
	}
}
