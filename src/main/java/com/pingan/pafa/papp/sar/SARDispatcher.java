/*
 * Contract for a SAR dispatcher that handles requests and reports which ESAs it exports and their
 * configuration.
 */
package com.pingan.pafa.papp.sar;

import com.garnonia.pafa.app.biz.ac.ApplicationController;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface SARDispatcher extends ApplicationController {
	// 返回哪些esa需要对外提供服务
	Set<String> getExportESAs();

	// ESA 属性
	Map<String, Properties> getESAConfigures();
}
