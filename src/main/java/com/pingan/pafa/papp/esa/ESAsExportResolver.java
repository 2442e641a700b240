package com.pingan.pafa.papp.esa;

import java.util.Set;

/**
 * ESA服务输出解析器
 */
public interface ESAsExportResolver {
	/**
	 * 返回ESA字符串识别名
	 * @return
	 */
	Set<String> resolveExportESAs();
}
