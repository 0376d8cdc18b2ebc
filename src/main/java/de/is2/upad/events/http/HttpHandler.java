/*
 * Serves the local HTTP endpoint. On startup it compares a bundled certificate with the Windows
 * root store entry, then registers itself as the Vert.x server's request handler. CORS preflights
 * are answered directly. Other requests wait for the full body; then the decoded URI is matched by
 * substring against a fixed sequence of paths, and each match publishes a method name on the
 * REQUEST event-bus address. Once the body has arrived, the response body is one of two fixed byte
 * arrays, chosen by the matched path and the bridge state. Pairing URIs are parsed into a
 * JSONUpadCode that is stored in StatusKeeper.
 */
package de.is2.upad.events.http;

import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.upad.events.UPadEventHandler;
import de.is2.upad.iface.UPadBridge;
import de.is2.upad.iface.UPadException;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.handler.BodyHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.jmx.Server;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HttpHandler implements Handler<HttpServerRequest> {
  
  private final static String ERROR_PNG
      = 
        "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAABmJLR0QA/wD/AP+gvaeTAAAACXBI" +
        "WXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3ggZDgoG4JPkngAAAAxpVFh0Q29tbWVudAAAAAAAvK6y" +
        "mQAAAAtJREFUCNdjYEAHAAASAAHviVSkAAAAAElFTkSuQmCC";

  private final static String SUCCESS_PIXEL
      = 
        "R0lGODlhAQABAPAAAAAAAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

  /**
   * Decoded once when the class loads; every error response writes exactly these bytes.
   */
  private final static byte[] ERROR   
      = Base64.decode( ERROR_PNG.getBytes() );

  /**
   * Decoded once when the class loads; it is the body of every success response.
   */
  private final static byte[] SUCCESS 
      = Base64.decode( SUCCESS_PIXEL.getBytes() );

  /**
   * Read once at class load from a JVM system property; when it is unset (null), getOriginHeader
   * passes every Origin through unchanged.
   */
  private final static String whitelistPattern = System.getProperty("whitelistPattern");

  @Autowired
  private UPadEventHandler uPadEventHandler;

  @Autowired
  private StatusKeeper status;
  
  @Autowired
  private IVertxManager vertxManager;
  
  @Value("${upad.keystore}")
  private String keystorePath;
  
  @Value("${upad.certificate}")
  private String certPath;
  
  @PostConstruct
  public void start() {
    // The check's boolean result is not kept, so only its logging takes effect. startServer then
    // blocks until the server is listening.
    checkWindowsKeystore4LocalhostCert();
    getVertxManager().startServer( this );
  }

  @Override
  public void handle( HttpServerRequest request ) {
    // Stays empty when there is no Origin header. A preflight then answers "*", while other
    // requests send an empty Allow-Origin value.
    String originHeader = "";
    String origin = request.getHeader("Origin");
    if(origin != null) {
        // May throw a RuntimeException when a whitelist is set and the origin does not match; it
        // leaves handle before any response is written.
        originHeader = getOriginHeader(origin);
        Log.jlog.debug("originHeader: " + originHeader);
    }

    
    HttpServerResponse response = request.response();

    // A preflight is answered here without reading the body and echoes any requested headers. The
    // max age of 1728000 seconds is 1728000 / 86400 = 20 days.
    if (request.method() == HttpMethod.OPTIONS) {
      response.setStatusCode( 200 );
      response.putHeader("Access-Control-Allow-Origin", originHeader.isEmpty() ? "*" : originHeader);
      response.putHeader("Access-Control-Allow-Methods", "GET, PUT, POST, OPTIONS");
      response.putHeader("Access-Control-Allow-Private-Network", "true");
      response.putHeader("Access-Control-Max-Age", "1728000");
      String header = request.getHeader("Access-Control-Request-Headers");
      if (null != header) {
        response.putHeader("Access-Control-Allow-Headers", header);
      }
      Log.jlog.debug( "Responding to OPTIONS" );
      response.end();
    } else {
      response.setStatusCode(200);
      response.putHeader("Access-Control-Allow-Origin", originHeader);
      response.putHeader("Access-Control-Allow-Private-Network", "true");
      response.putHeader("Connection", " keep-alive");

      BodyHandler.create();
      // The status and headers set above are sent when handleRequest ends the response once the
      // whole body has arrived.
      request.bodyHandler(body ->{handleRequest(request, response, body);} );
    }

  }
  
  private void handleRequest( HttpServerRequest request, HttpServerResponse response, Buffer body ) {
    // Starts as ERROR, so a decoding failure or a UPadException still ends the response with the
    // error bytes through the finally block.
    byte[] ret = ERROR;
    try {
      // The URI is decoded before matching, so "/x%2Fidle" becomes "/x/idle" and matches the idle
      // branch.
      String url = URLDecoder.decode( request.uri() , "UTF-8" );
      try {
        // May be null; only the /showbuttons and /ready branches read it.
        final UPadBridge selectedBridge = uPadEventHandler.getBridge();
      
        // This value stays for the idle, cancel, confirm, delete, kill and getstatus paths, and
        // for unmatched URIs.
        ret = isBridgeConfigured() ? SUCCESS : ERROR;
        // Branches are plain substring tests and the first match wins, so "/cancel/confirm"
        // publishes only CANCEL. Detection always answers SUCCESS.
        if (url.contains( "/detection" ) || url.contains( "/calldetected" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.DETECTION.name() );
          ret = SUCCESS;
        } else if (url.contains( "/idle" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.IDLE.name() );
        } else if (url.contains( "/cancel" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.CANCEL.name() );

        } else if (url.contains( "/confirm" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.CONFIRM.name() );
        } else if (url.contains( "/delete" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.DELETE.name() );

        } else if (url.contains( "/kill" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.KILL.name() );
        } else if (url.contains( "/showbuttons" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.SHOW_BUTTONS.name() );
          // The publish happens regardless; SUCCESS is returned only when a bridge exists and its
          // showButtons() returns true.
          ret = (selectedBridge != null && selectedBridge.showButtons()) ? SUCCESS : ERROR;
        } else if (url.contains( "insignpad://" )) {
          Log.jlog.debug( "result: pairing request" );
          // Keeps the text from the pairing scheme marker up to, but not including, the first end
          // marker; text after the end marker is dropped.
          String args = url.substring( url.indexOf( "insignpad://" ) ).split( "insignpadend" )[0];
          // The boolean result is discarded. IllegalArgumentException from parsing is not caught
          // here, but the finally block still ends the response.
          this.decodeURI( args );
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.CODE_RECEIVED.name() );
          // Evaluated again after parsing and publishing, so a bridge configured in the meantime
          // yields SUCCESS.
          ret = isBridgeConfigured() ? SUCCESS : ERROR;
        } else if (url.contains( "/getstatus" )) {
          getVertxManager().getEventBus().
              publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.GET_STATUS.name() );
        } else if (url.contains( "/ready" )) {
          // Polling runs on its own thread, so the event loop is not blocked and SUCCESS goes back
          // at once. It checks every 500 ms for up to 3000 ms until the bridge is busy, and
          // publishes READY only on timeout. With a bridge that never turns busy, about six sleeps
          // pass before READY; with a null bridge the loop exits at once and nothing is published.
          ExecutorService executorService = Executors.newSingleThreadExecutor();
          executorService.execute( new Runnable() {
            @Override
            public void run() {
              long current = System.currentTimeMillis();
              int timeout = 3000;
              while (selectedBridge != null && !selectedBridge.isBusy() 
                      && (System.currentTimeMillis() - current) < timeout) {
                try {
                  Thread.sleep( 500 );
                } catch(InterruptedException ex) {}
              }
              if (System.currentTimeMillis() - current >= timeout) {
                Log.jlog.warn( "Timeout on /ready" );
                getVertxManager().getEventBus().
                    publish( VertxBus.Address.REQUEST.name(), VertxBus.UPadMethod.READY.name() );
              }
            }

          });
          // shutdown() lets the submitted task finish and then ends the thread.
          executorService.shutdown();
          ret = SUCCESS;
        }
      } catch (UPadException ex) {
        Log.jlog.error( ex );
      }
    } catch (UnsupportedEncodingException ex) {
      Log.jlog.error( ex );
    } finally {
      // Runs on every path through the method, so the response is always ended exactly once here.
      response.end( Buffer.buffer( ret ) );
    }
    
  }
  
 
  
  private boolean isBridgeConfigured() {
    return uPadEventHandler.isBridgeConfigured();
  }
  
  protected String getOriginHeader(String header) {
        // An unset property, or the unresolved placeholder text, means there is no whitelist and
        // the origin is echoed unchanged.
        if (StringUtils.isBlank(whitelistPattern) || whitelistPattern.equals("${whitelistPattern}")) {
          return header;
        }        

        Pattern pattern = Pattern.compile(whitelistPattern);
        Matcher matcher = pattern.matcher(header);
        // The whole header must match, and the pattern must have exactly two capturing groups,
        // which are joined. For example, pattern "(a)-(b)" with header "a-b" returns "ab".
        if(matcher.matches() && matcher.groupCount() == 2) {
          return matcher.group(1) + matcher.group(2);
        }
        // Any mismatch throws, including a pattern with a different group count.
        throw new RuntimeException("Origin: " + header + " not allowed");
  }

   protected boolean decodeURI(String args) throws UnsupportedEncodingException{
        Log.jlog.debug("decoding URI: " + args);
        // An empty argument is rejected before decoding.
        if(args.equals("")) {
          throw new IllegalArgumentException("Pairing-Parameter fehlt!");
        }
        // The URI was already decoded once in handleRequest, so this second pass turns
        // double-encoded characters into plain text.
        String decodeURIComponent = URLDecoder.decode( args, "UTF-8" );
        return parseUPadCode(decodeURIComponent);
    }

    protected boolean parseUPadCode(String args) {
        Log.jlog.debug( "parsing code: " + args );
        // After the marker is stripped, the text must split into exactly two parts on '#'. Java
        // drops trailing empty parts, so "abc#" gives one part and is rejected.
        String[] splited = args.replace( "insignpad://" , "" ).split( "#" );
        if(splited.length != 2) {
          throw new IllegalArgumentException("Pairing-Parameter # fehlt!");
        }
        JSONUpadCode jsonUpadCODE = new JSONUpadCode();
        // Every slash is removed from the code part, so "AB/" becomes "AB".
        jsonUpadCODE.setCode( splited[0].replaceAll("/", "") );
        String insignURL = splited[1];
        jsonUpadCODE.setInsignURL( addTrailingSlash( insignURL ) );
        
        // Stores the code in StatusKeeper.
        status.setUpadCode(jsonUpadCODE);
        return StringUtils.isNotEmpty(insignURL);
    }
    
    /**
     * Blank input is returned unchanged; "x" becomes "x/", and "x/" stays as it is.
     */
    protected String addTrailingSlash(String url) {
      return url.endsWith( "/" ) || StringUtils.isBlank( url ) ? url : url+"/";
    }

  /**
  * Looks up the certificate "localhost" in the Windows-ROOT store and compares
  * its public key with the one of the bundled certificate.
  * 
  * @return true if both public keys match, false otherwise
  */
  public boolean checkWindowsKeystore4LocalhostCert() {
      KeyStore ks;
      try {
        // The "Windows-ROOT" keystore type is provided only on Windows; elsewhere getInstance
        // throws and the catch returns false.
        ks = KeyStore.getInstance("Windows-ROOT");
        ks.load(null);
        Certificate cert = ks.getCertificate("localhost");

        // certPath is resolved as a classpath resource through this class's loader.
        final URL url = this.getClass().getClassLoader().getResource(certPath);

        if(url == null) {
          Log.jlog.error("cert not found");
          return false;
        }

        if(cert != null) {
            Log.jlog.debug("Windows-ROOT: " + cert.getPublicKey());

            InputStream in = url.openStream();
            try {
              CertificateFactory cf = CertificateFactory.getInstance("X.509");
              X509Certificate cacert = (X509Certificate) cf.generateCertificate(in);
              Log.jlog.debug("Windows-ROOT: " + cacert.getPublicKey());

              // if the public key of cert is equal to the one of cacert
              if(cert.getPublicKey().equals(cacert.getPublicKey())){
                Log.jlog.debug("Certificates found!  Using SSL ! ");
                return true;
              } else {
                Log.jlog.debug("Certificates did not match!");
                Log.jlog.debug("Loaded from own Truststore: " + cert.getPublicKey());
                Log.jlog.debug("Loaded from Windows-ROOT: " + cacert.getPublicKey());
                return false;
              }
            } finally {
              if ( in != null ) {
                in.close();
              }
            }
        } else {
          return false;
        }
    } catch(Exception ex) {
      Log.jlog.error("Could not parse Certificate, can just recive pairing Code over http. ");
      return false;
    }
  }
  private SSLContext getSSLContext() throws NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
    // Null trust managers and a null random make init fall back to the installed providers'
    // defaults; initKeyManager may also return null.
    SSLContext sslcontext = SSLContext.getInstance( "SSLv3", "SunJSSE" );
    sslcontext.init( initKeyManager(), null, null );
    return sslcontext;
  }
  
  private KeyManager[] initKeyManager() {
    try {
      // The keystore is looked up through the class loader of log4j's Server class rather than
      // this class's loader.
      ClassLoader cl = Server.class.getClassLoader();
      final URL url = cl.getResource(keystorePath);
      if(url == null) {
        Log.jlog.error("Keystore not found");
        return null;
      }
      KeyStore keystore = KeyStore.getInstance( "jks" );
      // The same literal serves as both the store password and the key password; any failure
      // returns null.
      keystore.load( url.openStream(), "localhost".toCharArray() );
      KeyManagerFactory kmfactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
      kmfactory.init( keystore, "localhost".toCharArray() );          
      return kmfactory.getKeyManagers();
    } catch (Exception ex) {
      Log.jlog.error( "Could not initialize KeyManager! Using Default.", ex );
      return null;
    } 
  }
  
  public IVertxManager getVertxManager() {
    return vertxManager;
  }
}
