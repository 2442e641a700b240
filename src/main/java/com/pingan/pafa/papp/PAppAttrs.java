/*
 * Collects PApp runtime settings into one object when it is constructed. The constructor merges
 * two fling defaults, the caller's Properties and the app name into a private Properties. It then
 * derives each typed attribute through getProperty, which checks that merged map first and falls
 * back to Pizza with a default. Last, it hands the merged map to PasswordProviderFactory. The
 * getters return the values fixed by the constructor; they are not recomputed later.
 */
package com.pingan.pafa.papp;

import com.pingan.pafa.common.security.PasswordProviderFactory;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.Pizza;

import java.util.Properties;
import java.util.Set;

/**
 * Papp属性。
 */
public class PAppAttrs {

	/** 
	 * 指定SAR应用列表，以逗号分割
	 */
	public static final String KEY_SAR_LIST = "papp.sar.list";

	/**
	 * The value is split by Pafa5ConfigUtils.split. An entry "dubbo" or "jetty" turns that
	 * protocol on even when its own enable key is false.
	 */
	public static final String KEY_PROTOCOLS = "papp.protocols";

	private static final String KEY_ESA_HTTP_EXPORT_ENABLE = "papp.esa.http.export.enable";
	
	private static final String KEY_LIB_LIST = "papp.lib.list";

	private static final String KEY_DEF_CHARSET = "papp.def.charset";

	private static final String KEY_LOCAL_HOME_DIR = "papp.local.home.dir";

	private static final String KEY_WEB_ENABLE = "papp.web.enable";
	private static final String KEY_COMMON_FILTER_ENABLE = "papp.common.filter.enable";

	private static final String KEY_JETTY_ENABLE = "papp.jetty.enable";
	private static final String KEY_DUBBO_ENABLE = "papp.dubbo.enable";
	
	private static final String KEY_WEB_DISPATHER = "papp.web.dispatcher";

	private static final String KEY_RESOURCES_SUFFIX = "papp.resources.suffix";

	private static final String KEY_FLING_MONITOR_ENABLE = "fling.monitor.enable";

	/**
	 * 指定papp构件的生命状态. 如果配置为stop, 表示停止. 其他状态为正常.
	 */
	private static final String KEY_STATUS = "papp.status";
	
	/**
	 * Compared against the value of papp.status; any other value counts as normal running.
	 */
	public static final String STATUS_STOP = "stop";

	public static final String STATUS_RUNNING = "running";
	
	//-- config properties --//
	
	private Properties properties;

	private String appName = null;
	
	//-- config attributes --//

	private String sarList;

	private String libList;

	private String homeDir;

	private boolean dubboProtocolEnable;

	private boolean jettyProtocolEnable;

	private boolean webEnable;

	private String webDispatcher;

	private boolean esaHttpExportEnable;

	private String defCharset;

	private boolean commonFilterEnable;

	private boolean flingMonitorEnable;
	
	private String[] resourcesSuffix;

	private String status;

	/**
	 * 构造papp.属性.
	 */
	public PAppAttrs(String appName, Properties configures){
		this.appName = appName;

		//1.合并properties属性
		this.properties = new Properties();
		//默认fling属性
		this.properties.put("fling.report.status", "false");
		// These defaults go in before the caller's configures, so a supplied value of the same key
		// replaces them.
		this.properties.put("fling.heartbeat.interval", "60000");

		if(configures != null){
			this.properties.putAll(configures);
		}
		// This is set last, so it overrides any papp.name in configures. appName must not be null,
		// because Properties rejects null values.
		this.properties.setProperty("papp.name", this.appName);
		
		//2.配置属性赋值
		this.sarList = getProperty(KEY_SAR_LIST);
		
		// Each protocol starts from its own enable key, default false.
		this.jettyProtocolEnable = getBoolProperty(KEY_JETTY_ENABLE, Boolean.FALSE.toString());

		this.dubboProtocolEnable = getBoolProperty(KEY_DUBBO_ENABLE, Boolean.FALSE.toString());

		String protocolsString = getProperty(KEY_PROTOCOLS);
		Set<String> protocols = Pafa5ConfigUtils.split(protocolsString);
		// The protocols list can only switch a protocol on, never off. For example,
		// papp.jetty.enable=false with papp.protocols=jetty still ends with jetty enabled.
		if(protocols != null){
			if(protocols.contains("dubbo")){
				this.dubboProtocolEnable = true;
			}
			if(protocols.contains("jetty")){
				this.jettyProtocolEnable = true;
			}
		}


		this.libList = getProperty(KEY_LIB_LIST);
		
		this.homeDir = getProperty(KEY_LOCAL_HOME_DIR);

		this.esaHttpExportEnable = getBoolProperty(KEY_ESA_HTTP_EXPORT_ENABLE, Boolean.FALSE.toString());
		this.flingMonitorEnable = getBoolProperty(KEY_FLING_MONITOR_ENABLE, Boolean.FALSE.toString());

		this.webEnable = getBoolProperty(KEY_WEB_ENABLE, Boolean.TRUE.toString());
		this.commonFilterEnable = getBoolProperty(KEY_COMMON_FILTER_ENABLE, Boolean.TRUE.toString());
		this.defCharset = getProperty(KEY_DEF_CHARSET, "UTF-8");
		this.webDispatcher = getProperty(KEY_WEB_DISPATHER);
		this.webEnable = getBoolProperty(KEY_WEB_ENABLE, Boolean.TRUE.toString());


		//-- papp.resources.suffix --//
		String suffixList = getProperty(KEY_RESOURCES_SUFFIX);
		// The value is trimmed first. When it is null or blank, resourcesSuffix stays null.
		if(suffixList != null && (suffixList = suffixList.trim()).length() > 0){
			Set<String> set = Pafa5ConfigUtils.split(suffixList);
			// The array is sized to the set, so repeated suffixes appear only once.
			resourcesSuffix = new String[set.size()];
			set.toArray(resourcesSuffix);
		}

		// If papp.status is absent from both sources, the status is "running".
		this.status = getProperty(KEY_STATUS, STATUS_RUNNING);

		// The merged map is passed here, including the fling defaults and papp.name.
		refreshPasswordProviderConfig(properties);
	}
	
	private void refreshPasswordProviderConfig(Properties properties) {
		PasswordProviderFactory.refreshProviderConfig(properties);
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case. For example, "TRUE" gives
	 * true, but "yes", "1" or null give false.
	 */
	public boolean getBoolProperty(String key, String defValue){
		return Boolean.valueOf(getProperty(key, defValue));
	}

	protected String getProperty(String key){
		return getProperty(key, null);
	}
	/**
	 * 获得指定key的属性值.
	 */
	protected String getProperty(String key, String defValue){
		// The lookup order is: the merged map first, then Pizza, then defValue. For example, "a"
		// present locally returns the local value even if Pizza also holds "a". A null map skips
		// straight to Pizza.
		String v = (properties != null ? properties.getProperty(key) : null);
		if (v == null) {
			v = Pizza.getProperty(key, defValue);
		}
		return v;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * This replaces only the lookup map. Fields already derived in the constructor keep their
	 * values, and only later getProperty calls see the new map.
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getAppName() {
		return appName;
	}

	public String getSarList() {
		return sarList;
	}

	public void setSarList(String sarList) {
		this.sarList = sarList;
	}

	/**
	 * Returns null when papp.resources.suffix was not set or was blank.
	 */
	public String[] getResourcesSuffix() {
		return resourcesSuffix;
	}

	public boolean isDubboProtocolEnable() {
		return dubboProtocolEnable;
	}

	public boolean isJettyProtocolEnable() {
		return jettyProtocolEnable;
	}

	public String getLibList() {
		return libList;
	}

	public void setLibList(String libList) {
		this.libList = libList;
	}

	public String getHomeDir() {
		return homeDir;
	}

	public boolean isEsaHttpExportEnable() {
		return esaHttpExportEnable;
	}

	public boolean isWebEnable() {
		return webEnable;
	}

	public String getWebDispatcher() {
		return webDispatcher;
	}

	public String getDefCharset() {
		return defCharset;
	}

	public boolean isFlingMonitorEnable() {
		return flingMonitorEnable;
	}

	public String getStatus() {
		return status;
	}

	public boolean isCommonFilterEnable() {
		return commonFilterEnable;
	}
}
