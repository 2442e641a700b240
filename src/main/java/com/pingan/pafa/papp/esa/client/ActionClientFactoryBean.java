/*
 * Creates and caches one DefaultActionClient per trimmed action name, configured from this bean's
 * application context, pafaAc, data type and log flag. A lookup checks the concurrent map first.
 * On a miss it builds the client under a lock, initialises it and only then stores it, so the
 * cache holds only initialised clients.
 */
package com.pingan.pafa.papp.esa.client;

import com.garnonia.pafa.appclient.DefaultActionClient;
import com.garnonia.pafa.appclient.IServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.ApplicationObjectSupport;

public class ActionClientFactoryBean extends ApplicationObjectSupport implements ActionClientFactory {
	
	/**
	 * Keyed by trimmed action name, so " a " and "a" share one client.
	 */
	private volatile Map<String, IServiceClient> cache = new ConcurrentHashMap<String, IServiceClient>();

	private String pafaAc;
	
	private boolean disableLog;//是否禁用日志
	
	private String dataType = "map";

	public IServiceClient get(String actionName) {
		// Null, empty and whitespace-only names are rejected before the cache is touched.
		if (actionName == null || (actionName = actionName.trim()).length() == 0) {
			throw new NullPointerException("actionName is null.");
		}
		IServiceClient serviceClient = cache.get(actionName);
		if (serviceClient == null) {
			// Re-checked under the lock so that two threads missing at once build only one client
			// per name.
			synchronized (cache) {
				serviceClient = cache.get(actionName);
				if (serviceClient != null) {
					return serviceClient;
				}
				DefaultActionClient actionClient = new DefaultActionClient();
				actionClient.setApplicationContext(getApplicationContext());
				// A null dataType leaves the client's own data type untouched; the default here is
				// "map".
				if (getDataType() != null) {
					actionClient.setDataType(this.getDataType());
				}
				if (isDisableLog()) {
					actionClient.setDisableLog(Boolean.TRUE);
				}
				// pafaAc is checked only when a client is built, so a missing value surfaces on
				// the first lookup of an uncached name.
				if (pafaAc == null) {
					throw new NullPointerException("pafaAc is null.");
				}
				actionClient.setPafaAc(pafaAc);
				actionClient.setName(actionName);
				actionClient.setHandleClazz(this.getClass());
				// Initialised before caching; if this throws, nothing is stored and the next call
				// for that name retries.
				actionClient.afterPropertiesSet();
				serviceClient = actionClient;
				cache.put(actionName, serviceClient);
			}
		}
		return serviceClient;
	}

	public String getPafaAc() {
		return pafaAc;
	}

	public void setPafaAc(String pafaAc) {
		this.pafaAc = pafaAc;
	}

	public boolean isDisableLog() {
		return disableLog;
	}

	public void setDisableLog(boolean disableLog) {
		this.disableLog = disableLog;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

}
