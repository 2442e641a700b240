/*
 * Expands @{name} placeholders in a configuration value using entries from a Properties table. It
 * scans the string once, character by character. Output is built lazily: nothing is copied until
 * the first '@{' appears, and a string with no placeholder comes back as the same instance.
 */
package com.pingan.pafa.pizza.impl;

import java.util.Properties;

/**
 * 全局环境变量值转换器.<br>
 * 
 * =========================================<br>
 *   格式：@{varname}&nbsp;<br>
 * =========================================<br>
 */
public class GlobalVariablesConvertUtils {

	public static String convert(Properties variables, String originalValue) {
		int len = originalValue.length();
		StringBuilder newValue = null;
		StringBuilder varName = null;
		for (int i = 0; i < len; i++) {
			char ch = originalValue.charAt(i);
			if (ch == '@' && i + 1 < len && originalValue.charAt(i + 1) == '{') {// startTag '@{'
				i++;
				if (newValue == null) {
					newValue = new StringBuilder(128);
					// The prefix before the first '@{' is copied in one step. i has already moved
					// past '{', so i - 1 is the index of '@'; for "ab@{x}", i goes from 2 to 3 and
					// substring(0, 2) copies "ab".
					newValue.append(originalValue.substring(0, i - 1));
				}
				varName = new StringBuilder(16);
				continue;
			}
			if (ch =='\n') {
				if (varName != null) {
					throw new IllegalArgumentException("GlobalEnvVar:" + varName + " not found  endTag '}' in variables=" + variables);
				} else if (newValue != null) {
	                newValue.append(ch);
	            }
			}
			else if (varName != null) {
				if (ch != '}') {
					varName.append(ch);
				} else {// endTag '}'
					// A blank name such as @{ } yields nothing and is dropped silently, while a
					// non-blank name missing from the table throws.
					String _varName = varName.toString().trim();
					if (_varName.length() > 0) {
						String varValue = variables.getProperty(_varName);
						if (varValue == null) {
							throw new IllegalArgumentException("Not found GlobalEnvVar:" + varName + " in variables=" + variables);
						}
						newValue.append(varValue);
					}
					varName = null;
				}
			} else if (newValue != null) {
				newValue.append(ch);
			}
		}
		if (varName != null) {
			throw new IllegalArgumentException("GlobalEnvVar:" + varName + " not found  endTag '}' in variables=" + variables);
		}
		if (newValue != null) {
			return newValue.toString();
		}
		return originalValue;
	}
}
