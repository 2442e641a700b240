package com.pingan.pafa.papp.sar;

import javax.servlet.ServletContext;

/**
 * SAR容器,由{@link SARContainerBean}实现
 *
 */
public interface SARContainer extends SARContext {
	/**
	 * 启动SAR容器
	 * @return
	 */
	boolean startup();
	
	/**
	 * 关闭SAR容器
	 */
	void shutdown(boolean unexportESAs);

	/**
	 * 设置上下文环境
	 * @param servletContext
	 */
	void setServletContext(ServletContext servletContext);
}
