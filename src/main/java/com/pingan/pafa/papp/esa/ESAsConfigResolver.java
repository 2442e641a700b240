/*
 * Declares one method that returns Properties grouped under string keys.
 */
package com.pingan.pafa.papp.esa;

import java.util.Map;
import java.util.Properties;

/**
 * ESA服务配置解析器
 */
public interface ESAsConfigResolver {
	Map<String, Properties> resolveESAsConfig();
	
}
