/*
 * Owns one Vert.x instance and one HTTP server for the application. The constructor creates Vert.x
 * and sets the shared Jackson mapper to ignore unknown JSON properties. After Spring injects the
 * fields, init() runs the single-instance step, creates the server and chooses a port, either a
 * random free one from 57000 upward or the first entry of ports that can be bound. startServer()
 * must come after init(), because it uses both the server and that port. predestroy() closes the
 * server and then Vert.x.
 */
package de.is2.upad.events.helper;

import com.fasterxml.jackson.databind.DeserializationFeature;

import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.logging.Log;
import de.is2.upad.util.SingleInstanceApplication;

import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.VertxException;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.jackson.DatabindCodec;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.SocketUtils;

@Component
@Scope("singleton")
public class VertxManager implements IVertxManager {
       
  /**
   * Fixed candidate ports, tried in array order by getFirstPortAvailable; sslports is not read
   * anywhere in this class.
   */
  public static final int[] ports     = { 56431, 56437, 56439 };
  public static final int[] sslports  = { 56231, 56237, 56239 };
    
  @Value("${upad.port.random}")
  private boolean useRandomPort;
  
  @Autowired
  private SingleInstanceApplication singleInstanceApplication;
  
  private int port;
  
  private HttpServer server;
  private Vertx vertx;
  
  public VertxManager() {
    // The blocked-thread checker runs every 5 seconds, and an event loop handler is reported only
    // after it has run for 60 seconds, so long handlers are tolerated before any warning appears.
    vertx = Vertx.vertx( 
            new VertxOptions().
             setBlockedThreadCheckInterval( 5 )
             .setBlockedThreadCheckIntervalUnit( TimeUnit.SECONDS )
             .setMaxEventLoopExecuteTime( 60 )
             .setMaxEventLoopExecuteTimeUnit( TimeUnit.SECONDS ) 
    );
    // DatabindCodec.mapper() is static, so this setting applies to every JSON decode Vert.x does
    // in the process, not just this instance.
    DatabindCodec.mapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  // Deploy the verticle and log the outcome
  public void deployVerticle( Verticle verticle ) {
    // Deployment is asynchronous: the method returns at once and the callback logs later, with
    // result() holding the deployment ID.
    vertx.deployVerticle( verticle, onComplete -> {
      if (onComplete.succeeded()) {
        Log.jlog.info( "Deploy success: " + getUserClass( verticle ) + " " + onComplete.result() );
      } else {
        Log.jlog.error( "Deploy failure: " + getUserClass( verticle ), onComplete.cause() );
      }
    });
  }

  @Override
  public EventBus getEventBus() {
    return vertx.eventBus();
  }

  private Class<?> getUserClass( Verticle verticle ) {
    // ClassUtils.getUserClass unwraps CGLIB proxy subclasses, so the logs show the declared class
    // rather than a generated proxy name.
    return ClassUtils.getUserClass( verticle.getClass() );
  }


  @PostConstruct
  public void init() {
    // Called before the server is created and before any port is chosen.
    singleInstanceApplication.init();
    this.server = vertx.createHttpServer();
    if (useRandomPort) {
      // SocketUtils.findAvailableTcpPort(57000) picks a random free port between 57000 and 65535.
      this.port = SocketUtils.findAvailableTcpPort( 57000 );
    } else {
      // Throws VertxException when none of the ports can be bound, which makes this bean fail to
      // initialize.
      this.port = getFirstPortAvailable( ports );
    }
    
  }

  @PreDestroy
  public void predestroy() {
    // Vert.x is closed only inside the close callback, so the server finishes shutting down first.
    server.close(result -> {
      System.out.println("SERVER DOWN");
      vertx.close();
    });
  }

  @Override
  public void startServer( Handler<HttpServerRequest> handler ) {
    server.requestHandler( handler );
    // join() blocks the caller until listen completes; a bind failure surfaces here as a
    // CompletionException.
    server.listen( port ).toCompletionStage().toCompletableFuture().join();
  }
  
  /**
   * checks if one or more port is available. Only works if
   * server is available on localhost.
   * 
   * @param ports the possible ports.
   * 
   * @return the first port available.
   */
  public static int getFirstPortAvailable( int[] ports) {
    // Each port is probed by binding a ServerSocket, and the finally block closes it again before
    // the value is returned. For example, if 56431 is taken and 56437 is free, the result is
    // 56437.
    for (int port: ports) {
      ServerSocket ss = null;
      try {
        ss = new ServerSocket( port );
        ss.setReuseAddress( true );
        return port;
      } catch (IOException e) {
        // try next port.
      } finally {
        if (ss != null) {
          try { 
            ss.close(); 
          } catch (IOException e) {
            /* should not be thrown */
          }
        }
      }
    }
    // Reached only when every candidate threw IOException on bind.
    throw new VertxException( "no free port found" );
  }

  @Override
  public int getPort() {
    return this.port;
  }

  public Vertx getVertx() {
    return vertx;
  }

  
}
