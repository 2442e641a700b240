/*
 * Holds one ESA name with its Properties; the only property read here is the local flag, and
 * getProperties hands out the live object, not a copy.
 */
package com.pingan.pafa.papp.esa;

import java.util.Properties;

/**
 * Configuration of one exported ESA, as given by the ESAsConfigResolver beans.
 * <br>
 * local=true 表示ESA只在本PApp内发布,不经各协议(dubbo等)对外发布.
 */
public class ESAConfigBean {

	public static final String KEY_LOCAL = "local";

	private final String esaName;

	private final Properties properties;

	public ESAConfigBean(String esaName, Properties properties) {
		this.esaName = esaName;
		this.properties = (properties == null) ? new Properties() : properties;
	}

	public boolean isLocal() {
		// Only "true", in any letter case and after trimming, makes the ESA local; a missing value
		// or any other text gives false.
		String value = properties.getProperty(KEY_LOCAL);
		return value != null && Boolean.parseBoolean(value.trim());
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "ESA<" + esaName + ">" + properties;
	}

}
