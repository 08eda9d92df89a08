/*
 * Mirrors proxy choices into the JVM-wide system properties proxySet, http.proxyHost and
 * http.proxyPort. Each setter ignores a null or unchanged value and otherwise rewrites those
 * properties at once, so the settings reach the whole process, not just one update.
 */
package de.alvivik.jupdate;

import java.util.Properties;

public class ProxySettings {
	private boolean enableProxy = false;

	private String host = null;

	private String port = null;

	public ProxySettings(boolean enableProxy, String host, String port) {
		setProxyEnabled(enableProxy);	
		setHost(host);
		setPort(port);
	}

	private void updateSettings() {
		Properties properties = System.getProperties();
		
		properties.put("proxySet", String.valueOf(isProxyEnabled()));

		
		// Host and port are written only once both are set; with the constructor's call order, the
		// setPort call is the one that writes them.
		if(isProxyEnabled()) {
			if(getHost() != null && getPort() != null) {
				properties.put("http.proxyHost", getHost());
				properties.put("http.proxyPort", getPort());
			}
		} else {
			properties.remove("http.proxyHost");
			properties.remove("http.proxyPort");
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		if(host == null || host.equals(this.host)) {
			return;
		}
		this.host = host;
		
		updateSettings();
	}

	public boolean isProxyEnabled() {
		return enableProxy;
	}

	public void setProxyEnabled(boolean enableProxy) {
		if(this.enableProxy == enableProxy) {
			return;
		}
		this.enableProxy = enableProxy;
		
		updateSettings();
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		if(port == null || port.equals(this.port)) {
			return;
			
		}
		this.port = port;
		
		updateSettings();
	}
}
