/*
 * Reads the instance name and IP from JVM system properties, trimming them and treating unset or
 * blank values as null.
 */
package com.pingan.pafa.common.utils;

/**
 * 读取实例标识的系统属性: pafa.instance.name / pafa.instance.ip
 */
public class InstanceSystemPropertyUtils {

	private static final String KEY_INSTANCE_NAME = "pafa.instance.name";

	private static final String KEY_INSTANCE_IP = "pafa.instance.ip";

	/**
	 * @return 实例名,未设置时为null
	 */
	public static String getInstanceName() {
		return get(KEY_INSTANCE_NAME);
	}

	/**
	 * @return 实例IP,未设置时为null
	 */
	public static String getInstanceIP() {
		return get(KEY_INSTANCE_IP);
	}

	private static String get(String key) {
		String value = System.getProperty(key);
		if (value == null || (value = value.trim()).length() == 0) {
			return null;
		}
		return value;
	}
}
