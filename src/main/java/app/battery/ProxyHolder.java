package app.battery;

import com.ly.proxy.ProxyCallbacks.ProxyListener;
import com.ly.proxy.ProxyServer;

/**
 * ProxyListener 实现持有者
 */
public final class ProxyHolder implements ProxyListener {

	public final ProxyServer proxy;

	/**
	 * Keeps the server reference; no ProxyListener methods are overridden here.
	 */
	public ProxyHolder(ProxyServer proxy) {
		this.proxy = proxy;
	}


}
