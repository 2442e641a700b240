/*
 * Parses one service archive's properties into typed settings once, in the constructor, applying
 * defaults and a few derived rules. The getters just return those cached values. Every value is
 * trimmed, and an absent or blank value falls back to its default. The given Properties object is
 * kept and written to, so the SAR name is also visible through getProperties, and setBasePackage
 * is the only setter.
 */
package com.pingan.pafa.papp.sar;

import com.pingan.pafa.pizza.PizzaException;

import java.util.Properties;

/**
 * 服务归档属性描述类.
 * 系统提供的默认配置如下:
 * <blockquote>
 * <pre>
 * sar.name = GIVEN-SERVICE-ARCHIVE-NAME
 * sar.order = 0
 * sar.def.charset = UTF-8
 * sar.def.pafa.ac = _sar_dubbo_pafa_ac
 * sar.base.package = 
 * sar.web.enable = false
 * sar.ibatis.enable = true
 * sar.quartz.enable = false
 * sar.aop.enable = false
 * sar.transaction.enable = false
 * sar.esa.def.dispatcher.enable = false
 * sar.esa.annotation.dispatcher.enable = true
 * sar.local.priority = true
 * sar.def.datasource = (设置了sar.datasource.key时为dataSource)
 * sar.datasource.key = 
 * sar.lib = ${sar.name}.jar
 * sar.ex-lib.list = 
 * sar.dispatcher = 
 * sar.organisation = 
 * sar.version = 
 * sar.ivy.enable = true
 * 
 * -------------------------------------------------------------------------
 * sar.ivy配置相关设置说明:
 * organisation/version为ivy中的相关设置
 * -------------------------------------------------------------------------
 * </pre>
 * </blockquote>
 *
 */
public class SARAttrs  {
	private static final String KEY_BASE_PACKAGE = "sar.base.package";
	private static final String KEY_ENABLE_WEB = "sar.web.enable";
	private static final String KEY_ORDER = "sar.order";
	private static final String KEY_ENABLE_IBATIS = "sar.ibatis.enable";
	private static final String KEY_ENABLE_QUARTZ = "sar.quartz.enable";
	private static final String KEY_ENABLE_IVY = "sar.ivy.enable";
	private static final String KEY_DATASOURCE_KEY = "sar.datasource.key";
	private static final String KEY_LIB_KEY = "sar.lib";
	private static final String KEY_TRANSACTION_ENABLE = "sar.transaction.enable";
	private static final String KEY_SAR_NAME = "sar.name";
	private static final String KEY_DEF_CHARSET = "sar.def.charset";
	private static final String KEY_DEF_PAFA_AC = "sar.def.pafa.ac";
	private static final String KEY_AOP_ENABLE = "sar.aop.enable";
	private static final String KEY_DEF_DATASOURCE = "sar.def.datasource";
	private static final String KEY_EX_LIB_LIST = "sar.ex-lib.list";
	private static final String KEY_DISPATCHER_BEAN_NAME = "sar.dispatcher";
	private static final String KEY_LOCAL_PRIORITY = "sar.local.priority";
	public static final String BEAN_NAME_DEF_DATASOURCE = "dataSource";
	private static final String KEY_ESA_DEF_DISPACHER_ENABLE = "sar.esa.def.dispatcher.enable";
	private static final String KEY_ESA_ANNOTATION_DISPACHER_ENABLE = "sar.esa.annotation.dispatcher.enable";
	private static final String DUBBO_PAFA_AC_KEY = "_sar_dubbo_pafa_ac";
	
	private static final String KEY_ORGANISATION = "sar.organisation";
	private static final String KEY_VERSION = "sar.version";
	
	/**
	 * The instance passed in, or a fresh one when null; sar.name in it is overwritten with the
	 * constructor argument.
	 */
	private Properties properties;
	private String sarName = null;
	private boolean webEnable;
	private String basePackage;
	private String defCharset;
	private String defaultPafaAc;
	
	private String organisation;
	private String version;
	private boolean ivyEnablue;
	private String exLibList;
	
	private boolean ibatisEnable;
	private boolean quartzEnable;
	private boolean aopEnable;
	private String defDatasource;
	private String dataSourceKey;
	private boolean transactionEnable;
	
	private String libKey;
	private boolean esaDefDispatcherEnable;
	private boolean esaAnnotationDispatcherEnable;
	private String dispatcher;
	private boolean localPriority;	
	private int order;
	
	public SARAttrs(String sarName) {
		this(sarName, null);
	}

	/**
	 * Order matters: dataSourceKey is read after defDatasource so it can override it, and the
	 * transaction check runs last because it depends on the final defDatasource.
	 */
	public SARAttrs(String sarName, Properties properties) {
		this.sarName = sarName;
		if (properties == null) {
			properties = new Properties();
		}
		this.properties = properties;
		// Overrides any sar.name in the file, so the constructor argument always wins.
		properties.put(KEY_SAR_NAME, sarName);
		
		basePackage = getString(KEY_BASE_PACKAGE);
		defaultPafaAc = getString(KEY_DEF_PAFA_AC, DUBBO_PAFA_AC_KEY);
		localPriority = getBool(KEY_LOCAL_PRIORITY, "true");
		ivyEnablue = getBool(KEY_ENABLE_IVY, "true");
		organisation = getString(KEY_ORGANISATION);
		version = getString(KEY_VERSION);

		webEnable = getBool(KEY_ENABLE_WEB, "false");
		defCharset = getString(KEY_DEF_CHARSET, "UTF-8");
		ibatisEnable = getBool(KEY_ENABLE_IBATIS, "true");
		quartzEnable = getBool(KEY_ENABLE_QUARTZ, "false");
		aopEnable = getBool(KEY_AOP_ENABLE, "false");
		// A non-integer sar.order makes construction fail with PizzaException (see getInt).
		order = getInt(KEY_ORDER, 0);
		defDatasource = getString(KEY_DEF_DATASOURCE);
		
		dataSourceKey = getString(KEY_DATASOURCE_KEY);
		// Blank or one-character keys change nothing. Example: sar.datasource.key=orders sets
		// defDatasource to "dataSource" and the key to "patddl/orders", while "jdbc/orders" keeps
		// its path and only sets defDatasource.
		if (dataSourceKey != null && dataSourceKey.length() > 1) {
			defDatasource = BEAN_NAME_DEF_DATASOURCE;
			//若dataSourceKey值不包含'/',则自动添加默认前缀路径"patddl/"
			if (dataSourceKey.indexOf('/') == -1) {
				dataSourceKey = "patddl/" + dataSourceKey;
			}
		}
		
		transactionEnable = getBool(KEY_TRANSACTION_ENABLE, "false");
		
		esaDefDispatcherEnable = getBool(KEY_ESA_DEF_DISPACHER_ENABLE, "false");
		esaAnnotationDispatcherEnable = getBool(KEY_ESA_ANNOTATION_DISPACHER_ENABLE, "true");
		dispatcher = getString(KEY_DISPATCHER_BEAN_NAME);
		// Example: a SAR named demo with no sar.lib gets the library name demo.jar.
		libKey = getString(KEY_LIB_KEY, sarName + ".jar");
		exLibList = getString(KEY_EX_LIB_LIST);
		
		// Enabling transactions forces aopEnable to true whatever sar.aop.enable says, and
		// requires a default data source, set directly or derived from sar.datasource.key; without
		// one construction fails.
		if (transactionEnable) {
			aopEnable = true;
			if (defDatasource == null) {
				throw new PizzaException("Property<" + KEY_DEF_DATASOURCE + "> requried on transaction enabled.");
			}
		}
		
	}

	/**
	 * 返回Service Archive名称.
	 * @return
	 */
	public String getSarName() {
		return sarName;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" reads
	 * as false instead of failing; blank values take defValue.
	 */
	public boolean getBool(String key, String defValue) {
		return Boolean.valueOf(getString(key, defValue));
	}
	
	/**
	 * 获取指定属性字符串值，值为空/null时取默认值.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public String getString(String key, String defValue) {
		String ret = properties.getProperty(key);
		// The assignment inside the condition trims ret, so "  x " returns "x" and an all-space
		// value counts as missing.
		if (ret == null || (ret = ret.trim()).length() <= 0) {
			return defValue;
		}
		return ret;
	}

	/**
	 * Unlike getBool, a non-numeric value raises PizzaException naming the key and value instead
	 * of falling back; e.g. sar.order=abc fails.
	 */
	public int getInt(String key, int defValue) {
		String ret = properties.getProperty(key);
		if (ret == null || (ret = ret.trim()).length() <= 0) {
			return defValue;
		}
		try {
			return Integer.parseInt(ret);
		} catch (NumberFormatException ex) {
			throw new PizzaException("SAR property:" + key + " value:" + ret + " error, required be integer.");
		}
	}

	/**
	 * 获取指定属性字符串值.
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		return getString(key, null);
	}
	
	/**
	 * 获取配置属性列表.
	 * @return
	 */
	public Properties getProperties() {
		// The live object held since construction; later changes to it do not update the fields
		// already parsed.
		return properties;
	}
	
	public boolean isWebEnable() {
		return webEnable;
	}
	/**
	 * Changes only the cached field, not the value in the properties.
	 */
	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}
	public String getBasePackage() {
		return basePackage;
	}
	public String getDefCharset() {
		return defCharset;
	}
	public boolean isIbatisEnable() {
		return ibatisEnable;
	}
	public boolean isQuartzEnable() {
		return quartzEnable;
	}
	public String getDefaultPafaAc() {
		return defaultPafaAc;
	}

	public boolean isAopEnable() {
		return aopEnable;
	}

	public String getDefDatasource() {
		return defDatasource;
	}

	public boolean isTransactionEnable() {
		return transactionEnable;
	}

	public String getLibKey() {
		return libKey;
	}

	public boolean isEsaDefDispatcherEnable() {
		return esaDefDispatcherEnable;
	}

	public boolean isEsaAnnotationDispatcherEnable() {
		return esaAnnotationDispatcherEnable;
	}

	public String getDispatcher() {
		return dispatcher;
	}

	public String getDataSourceKey() {
		return dataSourceKey;
	}
	
	public String getExLibList() {
		return exLibList;
	}

	public boolean isLocalPriority() {
		return localPriority;
	}

	public String getOrganisation() {
		return organisation;
	}
	public String getVersion() {
		return version;
	}
	public boolean isIvyEnablue() {
		return ivyEnablue;
	}

	public int getOrder() {
		return order;
	}
}
