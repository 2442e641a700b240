/*
 * Static facade that exposes Pafa5ConfigUtils' splitting, properties parsing, class loader lookup
 * and bean binding under the pizza utils package. It adds no logic of its own.
 */
package com.pingan.pafa.pizza.utils;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;

import java.util.Properties;
import java.util.Set;

public class PizzaConfigUtils {
	
	public static Set<String> split(String text){
		return Pafa5ConfigUtils.split(text);
	}
	
	public static Properties toProperties(Properties props,String configValue){
		return Pafa5ConfigUtils.toProperties(props,configValue);
	}
	
	public static Properties toProperties(String configValue){
		// Starts from an empty Properties, so only entries parsed from configValue are added.
		Properties props = new Properties();
		return toProperties(props,configValue);
	}
	
	/**
	 * Gets the root classLoader
	 */
	public static ClassLoader getRootClassLoader() {
		return Pafa5ConfigUtils.getRootClassLoader();
	}
	
	public static ClassLoader getDefaultClassLoader(){
		return Pafa5ConfigUtils.getDefaultClassLoader();
	}	
	
	/**
	 * 将配置属性值绑定到POJO对象
	 * @param props		属性目录
	 * @param target	POJO对象
	 */
	public static void bindBean(Properties props, Object target){
		Pafa5ConfigUtils.bindBean(props, target);
	}
	
}
