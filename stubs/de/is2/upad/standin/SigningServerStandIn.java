/*
 * Stand-in for the signing server, a host this machine lacks. It pairs one pad at a time, holds
 * its registerclient long polls, hands on the notifications that an operator queues, and records
 * every request it receives.
 *
 * Usage: SigningServerStandIn <port> [<holdSeconds, default 30>] [<keystore.jks> <password>]
 * With a keystore it serves https.
 *
 * The operator's side: POST /standin/notify with a JSONWaitForNotificationResponse body queues it
 * for the paired session; GET /standin/received lists every request received so far.
 */
package de.is2.upad.standin;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCheckTokenInput;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONMobilePairingInput;
import de.is2.sign.service.rest.json.JSONUnpairInput;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.JSONWaitForNotification;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.JsonHelper;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class SigningServerStandIn {

    /** The pairing with its queued notifications and its held registerclient requests. */
    private static class Pairing {
        JSONUpadPairingResult result;
        Deque<JSONWaitForNotificationResponse> queued = new ArrayDeque<>();
        Deque<Consumer<JSONBasicResult>> held = new ArrayDeque<>();
    }

    // every handler runs on the one event loop of the server, so no locking is needed
    private final JsonArray received = new JsonArray();
    private final Vertx vertx;
    private final long holdMillis;
    /** One pad is paired at a time: a new pairing replaces it. */
    private Pairing pairing;

    private SigningServerStandIn(Vertx vertx, long holdMillis) {
        this.vertx = vertx;
        this.holdMillis = holdMillis;
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        long holdSeconds = args.length > 1 ? Long.parseLong(args[1]) : 30;
        HttpServerOptions options = new HttpServerOptions();
        if (args.length > 3) {
            options.setSsl(true).setKeyStoreOptions(new JksOptions().setPath(args[2]).setPassword(args[3]));
        }
        Vertx vertx = Vertx.vertx();
        SigningServerStandIn server = new SigningServerStandIn(vertx, holdSeconds * 1000);
        Router router = Router.router(vertx);
        router.route().handler(BodyHandler.create());
        router.route().handler(server::record);
        router.post("/rest/mobilepairing/pairmobile").handler(server::pairmobile);
        router.post("/rest/mobilepairing/checktoken").handler(server::checktoken);
        router.post("/rest/mobilepairing/unpair").handler(server::unpair);
        router.post("/rest/signprocess/registerclient").handler(server::registerclient);
        router.post("/rest/signprocess/sendnotify").handler(ctx -> answer(ctx, result(0, null)));
        router.post("/rest/store/signature").handler(ctx -> answer(ctx, result(0, null)));
        router.post("/batchsignature/signature").handler(ctx -> answer(ctx, result(0, null)));
        router.post("/standin/notify").handler(server::notify);
        router.get("/standin/received").handler(ctx -> ctx.json(server.received));
        vertx.createHttpServer(options).requestHandler(router).listen(port)
                .toCompletionStage().toCompletableFuture().join();
        System.out.println("Signing server stand-in listening on port " + port + (args.length > 3 ? " (https)" : ""));
    }

    private void record(RoutingContext ctx) {
        if (!ctx.request().path().startsWith("/standin/")) {
            received.add(new JsonObject().put("path", ctx.request().path()).put("query", ctx.request().query())
                    .put("body", ctx.body().asString()));
        }
        ctx.next();
    }

    private void pairmobile(RoutingContext ctx) {
        JSONMobilePairingInput input = (JSONMobilePairingInput) JsonHelper.fromString(ctx.body().asString(), JSONMobilePairingInput.class);
        if (StringUtils.isBlank(input.getPairingCode())) {
            answer(ctx, result(1, "pairing code missing"));
            return;
        }
        forget();
        pairing = new Pairing();
        pairing.result = new JSONUpadPairingResult();
        pairing.result.setError(0);
        pairing.result.setUserID("user-" + input.getPairingCode());
        pairing.result.setPairingToken(UUID.randomUUID().toString());
        pairing.result.setSessionid(UUID.randomUUID().toString());
        answer(ctx, pairing.result);
    }

    /** Ends the pairing: its held requests learn that their token is no longer paired. */
    private void forget() {
        if (pairing != null) {
            pairing.held.forEach(waiter -> waiter.accept(result(1, "token no longer paired")));
            pairing = null;
        }
    }

    private boolean isPaired(String pairingToken) {
        return pairing != null && pairing.result.getPairingToken().equals(pairingToken);
    }

    private void checktoken(RoutingContext ctx) {
        JSONCheckTokenInput input = (JSONCheckTokenInput) JsonHelper.fromString(ctx.body().asString(), JSONCheckTokenInput.class);
        boolean paired = isPaired(input.getPairingToken()) && pairing.result.getUserID().equals(input.getUserID());
        answer(ctx, paired ? result(0, null) : result(1, "token not paired"));
    }

    private void unpair(RoutingContext ctx) {
        JSONUnpairInput input = (JSONUnpairInput) JsonHelper.fromString(ctx.body().asString(), JSONUnpairInput.class);
        if (isPaired(input.getPairingToken())) {
            forget();
        }
        answer(ctx, result(0, null));
    }

    private void registerclient(RoutingContext ctx) {
        JSONWaitForNotification input = (JSONWaitForNotification) JsonHelper.fromString(ctx.body().asString(), JSONWaitForNotification.class);
        if (!isPaired(input.getPairingToken())) {
            answer(ctx, result(1, "unknown pairing token"));
            return;
        }
        Pairing waiting = pairing;
        if (!waiting.queued.isEmpty()) {
            answer(ctx, waiting.queued.poll());
            return;
        }
        Consumer<JSONBasicResult> waiter = response -> answer(ctx, response);
        waiting.held.add(waiter);
        vertx.setTimer(holdMillis, id -> {
            if (waiting.held.remove(waiter)) {
                JSONClientNotification none = new JSONClientNotification();
                none.setNotificationid(NotificationId.NO_NOTIFICATION.name());
                waiter.accept(response(waiting, new JSONWaitForNotificationResponse(), none));
            }
        });
    }

    private void notify(RoutingContext ctx) {
        if (pairing == null) {
            answer(ctx, result(1, "no paired session"));
            return;
        }
        JSONWaitForNotificationResponse queued = (JSONWaitForNotificationResponse) JsonHelper.fromString(ctx.body().asString(), JSONWaitForNotificationResponse.class);
        response(pairing, queued, queued.getNotification());
        if (pairing.held.isEmpty()) {
            pairing.queued.add(queued);
        } else {
            pairing.held.poll().accept(queued);
        }
        answer(ctx, result(0, null));
    }

    private static JSONWaitForNotificationResponse response(Pairing pairing, JSONWaitForNotificationResponse response, JSONClientNotification notification) {
        response.setError(0);
        response.setSessionid(pairing.result.getSessionid());
        response.setNotification(notification);
        return response;
    }

    private static JSONBasicResult result(int error, String message) {
        JSONBasicResult result = new JSONBasicResult();
        result.setError(error);
        result.setMessage(message);
        return result;
    }

    private static void answer(RoutingContext ctx, Object json) {
        ctx.response().putHeader("Content-Type", "application/json").end(JsonHelper.toString(json));
    }
}
