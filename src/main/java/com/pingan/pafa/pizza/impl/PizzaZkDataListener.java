/*
 * Adapts ZkClient data callbacks to a ConfigChangedListener: a change forwards the node data as a
 * String, and a deletion forwards null. Equality compares the wrapped listeners, so two adapters
 * around the same listener are equal.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.pizza.ConfigChangedListener;

import org.I0Itec.zkclient.IZkDataListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Zk数据监听器,将节点数据变更转发给配置变更监听器. */
public class PizzaZkDataListener implements IZkDataListener {

	protected Log log = LogFactory.getLog(this.getClass());

	private ConfigChangedListener listener;

	public PizzaZkDataListener(ConfigChangedListener listener) {
		this.listener = listener;
	}

	public void handleDataChange(String path, Object value) throws Exception {
		if (log.isInfoEnabled()) {
			log.info("Config<" + path + "> changed.");
		}
		// The node data is cast to String, so the client's serializer must produce strings, or
		// this throws ClassCastException.
		listener.handleConfigChange((String) value);
	}

	public void handleDataDeleted(String path) throws Exception {
		if (log.isWarnEnabled()) {
			log.warn("Config<" + path + "> be deleted.");
		}
		listener.handleConfigChange(null);
	}

	public ConfigChangedListener getPAConfigListener() {
		return this.listener;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PizzaZkDataListener)) {
			return false;
		}
		PizzaZkDataListener other = (PizzaZkDataListener) obj;
		return this.listener.equals(other.listener);
	}
	
}
