/*
 * Sends pairing, token check, unpair, error and client registration requests; registerClient
 * returns the pending response, and RulesTest shows NotificationSender returning null when it
 * sends nothing.
 */
package de.is2.upad.insigncom;

import java.util.concurrent.Future;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;

public interface INotificationSender {

    void errorNotification(String error);

    void unpairmobile();

    void pairmobile();

    void checkToken();

    Future<SimpleHttpResponse> registerClient(boolean reRegister);
}
