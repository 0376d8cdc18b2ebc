/*
 * Builds one asynchronous Apache HTTP client on the first call to getCloseableHttpClient, starts
 * it, and returns the same instance on later calls. The client logs each Set-Cookie response
 * header and uses a 9-second connection request timeout. It is built through AsyncWinHttpClients,
 * and a warning is logged when integrated Windows authentication is unavailable. When
 * upad.sslhandshake is true, a pooled connection manager is installed whose TLS strategy accepts
 * any server certificate.
 */
package de.is2.upad.events.http;

import de.is2.upad.logging.Log;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.win.WinHttpClients;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HttpClientWithOwnRequest {
  
  @Value("${upad.sslhandshake}")
  private boolean ignoreSSLhandshake;
  
  /**
   * Null until the first call, then holds the started client that every later call returns.
   */
  private CloseableHttpAsyncClient httpclient;
      
  public CloseableHttpAsyncClient getCloseableHttpClient() 
          throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    if (this.httpclient == null) {
      // Added first, so it runs ahead of the other response interceptors; it only reads headers
      // and leaves the response unchanged.
      HttpResponseInterceptor responseinterceptor = (HttpResponse response, EntityDetails entity, HttpContext context) -> {
        Header[] headers = response.getHeaders( "Set-Cookie" );
        for (Header h: headers) {
          Log.jlog.info( "received cookies: " + h.getValue() );
        }
      };
      // The check only logs; the client is built either way.
      if (!WinHttpClients.isWinAuthAvailable()) {
        Log.jlog.warn( "Integrated Win auth is not supported!" );
      }
      // This timeout limits how long a request waits to lease a connection from the pool, not the
      // connect or response time.
      RequestConfig requestConfig = RequestConfig.custom()
              .setConnectionRequestTimeout( Timeout.ofSeconds( 9 ) )
              .build();
      HttpAsyncClientBuilder clientBuilder = AsyncWinHttpClients.custom()
              .addResponseInterceptorFirst( responseinterceptor )
              .setDefaultRequestConfig( requestConfig );
      
      if (ignoreSSLhandshake) {
        // The strategy returns true for every chain, so the trust check accepts any certificate
        // without validating its chain.
        TrustStrategy acceptingTrustStrategy = (cert , authType) -> true;
        SSLContext sslContext = SSLContexts.custom()
                .loadTrustMaterial( null , acceptingTrustStrategy )
                .build();
        
        PoolingAsyncClientConnectionManager connectionManager = PoolingAsyncClientConnectionManagerBuilder.create()
                .setTlsStrategy( ClientTlsStrategyBuilder.create()
                        .setSslContext( sslContext )
                        .build()
                ).build();
        // Replaces the builder's default connection manager; when the flag is false, the default
        // TLS handling stays in place.
        clientBuilder.setConnectionManager( connectionManager );
      }
      this.httpclient = clientBuilder.build();
      // Started before it is returned, so callers always receive a client that can execute
      // requests.
      httpclient.start();
    }
    return this.httpclient;
  }

}
