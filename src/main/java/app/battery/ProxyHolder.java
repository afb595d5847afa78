package app.battery;

import com.ly.proxy.ProxyServer;
import com.ly.proxy.UpdateManager;

/**
 * UpdateCallback 实现持有者
 */
public final class ProxyHolder implements UpdateManager.UpdateCallback {

	public final ProxyServer proxy;

	/**
	 * Keeps the server reference; UpdateManager reports download progress through it.
	 */
	public ProxyHolder(ProxyServer proxy) {
		this.proxy = proxy;
	}


}
