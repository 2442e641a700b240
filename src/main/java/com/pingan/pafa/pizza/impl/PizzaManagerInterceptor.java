/*
 * Wraps another PizzaManager. Write and listener calls trim and require group and key before
 * delegating. get expands @{...} global variables in .xml and .properties values and can queue the
 * result for local backup. shutdown stops the helpers before the target. When projectId is
 * non-empty, the constructor already calls the target's get to load the variable table, before
 * init on this wrapper forwards any URL to the target.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.PizzaManager;
import com.pingan.pafa.pizza.log4j.PizzaDefaultLogger;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Pizza配置管理器.<br>
 * 包装目标配置管理器,增加参数校验、全局环境变量替换与本地备份.
 */
public class PizzaManagerInterceptor implements PizzaManager {

	protected Log logger = PizzaDefaultLogger.getLogger();

	/** 目标对象、本地备份器等. */
	private LocalBackup localBackup;
	private PizzaManager target;

	/** 全局环境变量 */
	private IGlobalVariablesHandler globalVariablesHandler;
	
	/**
	 * The handler receives the unwrapped manager, so its own reads and its listener bypass this
	 * wrapper's expansion and backup.
	 */
	public PizzaManagerInterceptor(String projectId, PizzaManager originalPizzaManager, boolean isLocalBackup){
		this.target = originalPizzaManager;
		this.globalVariablesHandler = new GlobalVariablesHandler();
		this.globalVariablesHandler.init(projectId, originalPizzaManager);
		
		if (isLocalBackup) {
			this.localBackup = new LocalBackup();
		}
	}

	@Override
	public String toString() {
		return target == null ? null : target.toString();
	}

	@Override
	public boolean add(String group, String key, String value) {
		// A blank group or key is reported as NullPointerException. The target receives the
		// trimmed values, so ' app ' becomes 'app'.
		if (group == null || (group = group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		return target.add(group, key, value);
	}

	@Override
	public boolean del(String group, String key) {
		if (group == null || (group = group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		return target.del(group, key);
	}

	@Override
	public String get(String group, String key) {
		// get passes group and key to the target unchecked and untrimmed, and a null key fails at
		// toLowerCase only after the target has been queried.
		String value = target.get(group, key);
		if (logger.isInfoEnabled()) {
			logger.info("ReadPizzaConfig:/" + group + "/" + key + ", value size=" + (value == null ? 0 : value.length()));
		}
		if(logger.isDebugEnabled() && value != null && value.length() > 0 && value.length() < 10240){
			logger.debug("ReadPizzaConfig:" + group + "/" + key +", value:\n" +value + "");
		}
		
		// The suffix check ignores case, so APP.XML is expanded too. handle receives the
		// lower-cased key, which it uses only in its error message.
		String lowerCaseKey = key.toLowerCase();
		if (lowerCaseKey.endsWith(".xml") || lowerCaseKey.endsWith(".properties")) {
			value = globalVariablesHandler.handle(group, lowerCaseKey, value);
		}
		
		// The expanded value is backed up rather than the raw one. A null value is queued as well,
		// which makes LocalBackup delete the file.
		if(localBackup != null){
			localBackup.pushItem(new PizzaItem(group, key, value));
		}
		
		return value;
	}

	@Override
	public void init(PURL url) {
		target.init(url);
	}

	@Override
	public boolean removeListener(String group, String key, ConfigChangedListener listener) {
		if (group == null || (group = group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		return target.removeListener(group, key, listener);
	}

	@Override
	public boolean removeListener(String group, String key) {
		if (group == null || (group = group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		return target.removeListener(group, key);
	}

	@Override
	public List<String> searchKeys(String group, String likeKey, int beginIndex, int maxRecords) {
		return target.searchKeys(group, likeKey, beginIndex, maxRecords);
	}

	@Override
	public void set(String group, String key, String value) {
		if (group == null || (group =group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		target.set(group, key, value);
	}

	@Override
	public void setListener(String group, String key, ConfigChangedListener listener) {
		if (group == null || (group = group.trim()).length() == 0) {
			throw new NullPointerException("Group required.");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new NullPointerException("key required.");
		}
		target.setListener(group, key, listener);
	}

	@Override
	public boolean exists(String group, String key) {
		boolean exists = target.exists(group, key);
		if (logger.isInfoEnabled()) {
			logger.info("PizzaConfigExistsCheck:/" + group + "/" + key + " = " + exists);
		}
		return exists;
	}

	@Override
	public void shutdown() {
	    // The variables listener is removed while the target is still running, the backup thread
	    // is stopped next, and the target is shut down last.
	    globalVariablesHandler.shutdown();
		if (localBackup != null) {
			localBackup.shutdown();
		}
		target.shutdown();
	}
}
