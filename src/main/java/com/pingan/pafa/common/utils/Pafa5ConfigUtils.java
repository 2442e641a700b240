/*
 * Static helpers for configuration: splitting comma lists, loading properties text, choosing a
 * class loader and binding properties onto a bean.
 */
package com.pingan.pafa.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;

/**
 * 配置处理工具类
 */
public class Pafa5ConfigUtils {

	/**
	 * 按逗号分割文本,各项去除首尾空白,忽略空项,保持原有顺序并去重.
	 * @param text 文本,如"a, b,,c"
	 * @return 项集合;text为null时返回null
	 */
	public static Set<String> split(String text) {
		if (text == null) {
			return null;
		}
		// LinkedHashSet keeps first-seen order and drops repeats; e.g. "a, b,,a" gives [a, b].
		Set<String> set = new LinkedHashSet<String>();
		for (String item : text.split(",")) {
			item = item.trim();
			if (item.length() > 0) {
				set.add(item);
			}
		}
		return set;
	}

	/**
	 * 将属性文本解析为新的Properties
	 * @param configValue 属性文本,null时返回空Properties
	 */
	public static Properties toProperties(String configValue) {
		return toProperties(new Properties(), configValue);
	}

	/**
	 * 将属性文本载入到指定的Properties中
	 * @param props 目标Properties
	 * @param configValue 属性文本,null时不做处理
	 * @return props
	 */
	public static Properties toProperties(Properties props, String configValue) {
		if (configValue != null) {
			try {
				// load uses the standard properties syntax, so a later duplicate key overwrites an
				// earlier one and keys already in props are overwritten, not cleared.
				props.load(new StringReader(configValue));
			} catch (IOException e) {
				throw new IllegalArgumentException("Parse properties error:" + e.getMessage(), e);
			}
		}
		return props;
	}

	/**
	 * 框架本身的类装载器
	 */
	public static ClassLoader getRootClassLoader() {
		ClassLoader cl = Pafa5ConfigUtils.class.getClassLoader();
		// A class loaded by the bootstrap loader reports a null loader, so the system loader
		// stands in for it.
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		return cl;
	}

	/**
	 * 当前线程的类装载器,没有时为{@link #getRootClassLoader()}
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = null;
		try {
			// A SecurityException while reading the context loader is ignored and treated like a
			// missing loader.
			cl = Thread.currentThread().getContextClassLoader();
		} catch (SecurityException ex) {
		}
		if (cl == null) {
			cl = getRootClassLoader();
		}
		return cl;
	}

	/**
	 * 将属性值按名称绑定到POJO对象的属性上,目标对象没有的属性被忽略.
	 * @param props 属性
	 * @param target POJO对象
	 */
	public static void bindBean(Properties props, Object target) {
		BeanWrapper beanWrapper = new BeanWrapperImpl(target);
		// The true flag ignores properties the target lacks; values are still converted to each
		// property's type, and a conversion failure still throws.
		beanWrapper.setPropertyValues(new MutablePropertyValues(props), true);
	}
}
