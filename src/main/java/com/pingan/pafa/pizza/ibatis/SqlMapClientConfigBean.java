package com.pingan.pafa.pizza.ibatis;

import com.garnonia.pafa.app.lwc.service.persistence.dao.ibatis.SqlMapClientFactoryBean;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;

import java.io.IOException;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * 
 * SqlMapClient配置
 *
 * <pre>
 * 	SqlMapClient配置
 *
 * </pre>
 *
 *
 */
public class SqlMapClientConfigBean extends SqlMapClientFactoryBean {
	
	/**
	 * KEY_PREFIX
	 * 
	 */
	private final static String KEY_PREFIX = ".ibatis.xml";
	/**
	 * configKey
	 * 
	 */
	private String configKey;
	/**
	 * configGroup
	 * 
	 */
	private String configGroup;
	/**
	 * configRequiredExists for SqlMapClientConfigBean
	 * 
	 */
	private boolean configRequiredExists = true;

	/**
	 * 
	 * 初始化的时候，调用此方法设置configLocation
	 * 
	 * <pre>
	 * 	初始化的时候，调用此方法设置configLocation
	 *
	 * </pre>
	 *
	 * @throws IOException
	 * 
	 * @see com.pingan.pafa.pizza.ibatis.SqlMapClientConfigBean#initConfig()
	 */
	@Override
	public void afterPropertiesSet() throws IOException {
		// configLocation has to be resolved before the parent class builds the client from it.
		initConfig();
		super.afterPropertiesSet();
	}

	/**
	 * 
	 * 设置configLocation,若找不到资源，则抛出异常
	 * 
	 * <pre>
	 * 	设置configLocation,若找不到资源，则抛出异常
	 *
	 * </pre>
	 * 
	 * @see com.pingan.pafa.pizza.ibatis.SqlMapClientConfigBean#resolveResourceByConfig(String configValue)
	 * @see com.pingan.pafa.pizza.ibatis.SqlMapClientConfigBean#resolveResourceByLocal()
	 */
	protected void initConfig(){
		// Defaults are written back to the fields, so the getters report them after
		// initialization. For an app named "demo", the key becomes "demo.ibatis.xml" in group
		// "papp".
		if (configGroup == null) {
			this.configGroup = "papp";
		}
		if (configKey == null) {
			this.configKey = Pizza.getAppName() + KEY_PREFIX;
		}
		String configValue = Pizza.get(this.configGroup, this.configKey);
		// The stored value takes priority. The local lookup is only a fallback; here it always
		// returns null, so subclasses must override it to supply a local file.
		Resource resource = resolveResourceByConfig(configValue);
		if (resource == null) {
		    resource = resolveResourceByLocal();
		}
		if (resource != null) {
			setConfigLocation(resource);
		} else if (isConfigRequiredExists()) {
			throw new PizzaException("Not found config<" + configGroup + "/" + configKey + ">...");
		}
	}
	
	/**
	 * 
	 * 从 本地 解析configLocation，没有则返回null
	 * 
	 * <pre>
	 * 	从 本地 解析configLocation，没有则返回null.
	 *
	 * </pre>
	 * 
	 * @return Resource
	 * 
	 * @see com.pingan.pafa.pizza.ibatis.SqlMapClientConfigBean#initConfig()
	 */
	protected Resource resolveResourceByLocal() {
		return null;
	}

	/**
	 * 
	 * 按规则解析configLocation，没有则返回null
	 * 
	 * <pre>
	 * 	按规则解析configLocation，若参数configValue为null 或 空白字符串，则返回null.
	 *
	 * </pre>
	 * 
	 * @param configValue ,此为该资源对应的内容
	 * @return Resource
	 * 
	 * @see com.pingan.pafa.pizza.ibatis.SqlMapClientConfigBean#initConfig()
	 * @see org.springframework.core.io.ByteArrayResource#ByteArrayResource(byte[] bytes)
	 */
	protected Resource resolveResourceByConfig(String configValue) {
		// The value is the configuration text itself, not a location. After trimming, it is
		// encoded with Pizza's charset into an in-memory resource. Null or blank input gives null,
		// which lets initConfig try the local fallback.
		Resource resource = null;
		if (configValue != null && (configValue = configValue.trim()).length() != 0) {
			resource = new ByteArrayResource(configValue.getBytes(Pizza.getCharset()));
		}
		return resource;
	}
	/**
	 * 
	 * 获取 configKey属性
	 * 
	 * <pre>
	 * 	获取 configKey属性
	 *
	 * </pre>
	 * 
	 * @return String
	 */
	public String getConfigKey() {
		return configKey;
	}

	/**
	 * 
	 * 设置configKey
	 * 
	 * <pre>
	 * 	设置configKey
	 *
	 * </pre>
	 * 
	 * @param configKey
	 *            the configKey to set
	 */
	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}
	/**
	 * 
	 * 获取 configGroup属性
	 * 
	 * <pre>
	 * 	获取 configGroup属性
	 *
	 * </pre>
	 * 
	 * @return String
	 */
	public String getConfigGroup() {
		return configGroup;
	}
	/**
	 * 
	 * 设置configGroup
	 * 
	 * <pre>
	 * 	设置configGroup
	 *
	 * </pre>
	 * 
	 * @param configGroup
	 *            the configGroup to set
	 */
	public void setConfigGroup(String configGroup) {
		this.configGroup = configGroup;
	}
	/**
	 * 
	 * 判断配置是否requiredExists
	 * 
	 * <pre>
	 * 	判断配置是否requiredExists
	 *
	 * </pre>
	 * 
	 * @return boolean
	 */
	public boolean isConfigRequiredExists() {
		return configRequiredExists;
	}
	/**
	 * 
	 * 设置configRequiredExists
	 * 
	 * <pre>
	 * 	设置configRequiredExists
	 *
	 * </pre>
	 * 
	 * @param configRequiredExists
	 *            the configRequiredExists to set
	 */
	public void setConfigRequiredExists(boolean configRequiredExists) {
		this.configRequiredExists = configRequiredExists;
	}
}
