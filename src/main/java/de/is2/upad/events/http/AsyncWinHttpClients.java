/*
 * Returns an HttpAsyncClientBuilder from HttpAsyncClients.custom, replacing its default
 * authentication scheme registry only when WinHttpClients reports Windows authentication
 * available. The caller adds its own settings and calls build().
 */
package de.is2.upad.events.http;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.win.WinHttpClients;
import org.apache.hc.client5.http.impl.win.WindowsNTLMSchemeFactory;
import org.apache.hc.client5.http.impl.win.WindowsNegotiateSchemeFactory;
import org.apache.hc.core5.http.config.RegistryBuilder;

/**
 * The async counterpart of WinHttpClients: where Windows authentication is available, NTLM and
 * Negotiate authenticate as the current Windows user.
 */
public class AsyncWinHttpClients {

    public static HttpAsyncClientBuilder custom() {
        HttpAsyncClientBuilder builder = HttpAsyncClients.custom();
        // On other systems the builder keeps HttpClient's default scheme registry untouched.
        if (WinHttpClients.isWinAuthAvailable()) {
            // Basic and Digest stay as usual, while NTLM and SPNEGO map to the Windows factories,
            // so those schemes take credentials from the current Windows login rather than from a
            // credentials provider.
            builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeFactory>create()
                    .register(StandardAuthScheme.BASIC, BasicSchemeFactory.INSTANCE)
                    .register(StandardAuthScheme.DIGEST, DigestSchemeFactory.INSTANCE)
                    .register(StandardAuthScheme.NTLM, WindowsNTLMSchemeFactory.DEFAULT)
                    .register(StandardAuthScheme.SPNEGO, WindowsNegotiateSchemeFactory.DEFAULT)
                    .build());
        }
        // Returned unbuilt so the caller can still set proxies, timeouts and other options.
        return builder;
    }
}
