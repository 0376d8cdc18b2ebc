/*
 * Decides which HTTP proxy, if any, to use for a target URL. The answer is cached per URL in a map
 * that is persisted to a file with Java serialization. Unless disableProxyHandling is set, startup
 * loads that file and starts a daemon thread that runs the system proxy search. findProxy waits
 * for that thread, for roughly 10 seconds at most. getProxyAdress answers from the cache and
 * searches and saves on a miss, while reinit empties the cache and searches again. The instance
 * monitor guards the map across lookups, resets, saves and the thread's refresh.
 */
package de.is2.upad.events.http;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.is2.upad.iface.UPadBridge;
import de.is2.upad.logging.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * erkennen, ob ein Proxy benötigt wird und entsprechend das Objekt mit Proxy erstellen.
 */
@Component
@Scope("singleton")
public class ProxyHandling {

    /**
     * A null value means a direct connection was decided. containsKey is what tells that apart
     * from a URL never looked up.
     */
    private Map<String, InetSocketAddress> proxyadress = new HashMap<>();
	private ProxySelector myProxySelector = null;
	/**
	 * Set to true by the search thread once myProxySelector is assigned. findProxy polls it.
	 */
	private boolean proxySelectorValid = false;

	@Value("${disableProxyHandling}")
	private boolean disableProxyHandling;

	@PostConstruct
	private void init() {
		// When disabled, no cache is loaded, no search runs, and getProxyAdress always returns
		// null.
		if (disableProxyHandling) {
			return;
		}
		loadProxyURLCache();

		startProxySearchThread();
	}
	
	public void reinit() {
		if (disableProxyHandling) {
			return;
		}
		// Empties the cache and its file before the new search, so every URL is resolved afresh on
		// its next lookup.
		resetProxySearch();
		startProxySearchThread();
	}
	
	/**
	 * The thread only refreshes URLs that are already cached. New URLs are resolved on demand by
	 * getProxyAdress.
	 */
	private synchronized void startProxySearchThread() {
		Thread t = new Thread() {

			@Override
			public void run() {
				/*
				 * Initialize a proxy search with the default settings.
				 */
				ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

				/*
				 * Keep the found proxy selector. This can be null, then a direct connection is used.
				 */
				myProxySelector = proxySearch.getProxySelector();
				Log.jlog.info("Reading Proxy settings finished ok");
				// Set only after the selector is assigned, so a waiting findProxy never reads a
				// stale selector.
				proxySelectorValid = true;
				
				// Re-resolves every cached URL against the new selector. A hit replaces the entry;
				// a miss keeps the old value. Lookups and resets wait until this has finished.
				synchronized (ProxyHandling.this) {
					for (Map.Entry<String, InetSocketAddress> elem : proxyadress.entrySet()) {
						try {
							// proxySelectorValid is already true here, so findProxy does not wait
							// while the lock is held.
							InetSocketAddress sel = findProxy(elem.getKey());
							if (sel != null) {
								proxyadress.put(elem.getKey(), sel);
							}
						} catch (URISyntaxException e) {
							Log.jlog.error("Error while updating proxy url cache", e);
							// A URL that cannot be parsed falls back to null, which means a direct
							// connection.
							proxyadress.put(elem.getKey(), null);
						}
					}
				}
			}

		};
		t.setName("proxysearch");
		// A daemon thread, so a search still running does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * writes the proxyadress cache to disk
	 */
	private synchronized void saveProxyURLCache() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(UPadBridge.UPAD_APPLICATION_CACHE);
			oos = new ObjectOutputStream(fos);
			// Serializes the whole map, null values included.
			oos.writeObject(proxyadress);
		} catch (Exception exp) {
			Log.jlog.error("Error saving Proxy cache to file " + UPadBridge.UPAD_APPLICATION_CACHE.getAbsolutePath(), exp);
			return;
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(oos);
		}
	}

	/**
	 * reads the proxy cache from disk
	 */
	@SuppressWarnings("unchecked")
	private void loadProxyURLCache() {
		if (!UPadBridge.UPAD_APPLICATION_CACHE.exists() || !UPadBridge.UPAD_APPLICATION_CACHE.canRead()) {
			Log.jlog.info("proxy cache file " + UPadBridge.UPAD_APPLICATION_CACHE.getAbsolutePath() + " does not exist. skipping.");
			return;
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			fis = new FileInputStream(UPadBridge.UPAD_APPLICATION_CACHE);
			ois = new ObjectInputStream(fis);

			// Replaces the map with the file contents. The cast is unchecked, so a file holding
			// another map type goes unnoticed here.
			proxyadress = (Map<String, InetSocketAddress>) ois.readObject();

		} catch (Exception exp) {
			Log.jlog.error("Error reading proxy cache from file " + UPadBridge.UPAD_APPLICATION_CACHE.getAbsolutePath(), exp);
			// An unreadable or corrupt file empties the cache and overwrites the file with an
			// empty map.
			resetProxySearch();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(ois);
		}
	}

	protected InetSocketAddress findProxy(String targetURL) throws URISyntaxException {
        // Any URL containing "localhost" anywhere returns null, meaning direct, without waiting
        // for the search.
        if (targetURL.contains("localhost")){
            return null;
        }

        InetSocketAddress proxyFound = null;

		Log.jlog.debug("proxy: searching for proxy for url " + targetURL);
		// wait for max 10 seconds till the proxy finder has finished
        long start = System.currentTimeMillis();
        // Polls every 200 ms. After more than 10000 ms, or on an interrupt, it stops waiting and
        // returns null.
        while (!proxySelectorValid) {
            try {
                Log.jlog.info("Waiting for proxy settings to settle...");
                Thread.sleep(200);
                if (System.currentTimeMillis() - start > 10000) {
                    Log.jlog.error("Proxy settings could not be determined within 30 seconds. Failing!");
                    break;
                }
            } catch (InterruptedException e) {
                Log.jlog.info("Waiting for proxy aborted.");
                break;
            }
        }
        if (proxySelectorValid) {
            if (myProxySelector != null) {
                // The first entry whose address is an InetSocketAddress wins. DIRECT entries have
                // a null address and are skipped.
                List<Proxy> select = myProxySelector.select(new URI(targetURL));
                Iterator<Proxy> iterator = select.iterator();
				Log.jlog.debug("proxy: select found " + select.size() + " entries.");
                while (iterator.hasNext()) {
                    Proxy proxy = iterator.next();
					Log.jlog.debug("proxy: entry 0: adr:" + proxy.address() +" type:" + proxy.type());
					if (proxy.address() instanceof InetSocketAddress) {
						proxyFound = (InetSocketAddress) proxy.address();
						break;
					}
                }
            } else {
                Log.jlog.debug("Proxy is off. Using direct Connection.");
            }
        } else {
            Log.jlog.debug("proxy: searching proxy... failed, no proxyselector found");
        }

        return proxyFound;
    }

    private synchronized void resetProxySearch() {
        Log.jlog.debug("proxy: resetting proxy search");
        proxyadress = new HashMap<>();
        saveProxyURLCache();
    }

	/**
	 * Synchronized, so a first lookup of a new URL holds the lock while findProxy may wait for the
	 * search thread.
	 */
	public synchronized InetSocketAddress getProxyAdress(String targetURL) {
		if (disableProxyHandling) {
			return null;
		}
		InetSocketAddress proxy = proxyadress.get(targetURL);
		// not cached yet: search and remember the result
		if (proxy == null && !proxyadress.containsKey(targetURL)) {
			try {
				proxy = findProxy(targetURL);
				// A null result is cached as well, so a direct-connection URL is not searched
				// again.
				proxyadress.put(targetURL, proxy);
				saveProxyURLCache();
			} catch (URISyntaxException e) {
				// An unparsable URL is not cached, and null is returned.
				e.printStackTrace();
			}
		}
		return proxy;
	}
}
