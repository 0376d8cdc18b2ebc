/*
 * Owns the Vert.x event bus and the local HTTP server; getPort is readable before startServer
 * binds.
 */
package de.is2.upad.insigncom;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpServerRequest;

public interface IVertxManager {

    EventBus getEventBus();

    void startServer(Handler<HttpServerRequest> handler);

    int getPort();
}
