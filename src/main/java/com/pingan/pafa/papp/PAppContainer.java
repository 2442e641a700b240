package com.pingan.pafa.papp;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.lib.HomeDirectory;
import com.pingan.pafa.papp.sar.SARContainer;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Papp容器,负责管理和维护构件加载和运行的生命周期.
 */
public interface PAppContainer extends ApplicationController {

	/**
	 * 返回当前容器的{@link ClassLoader}.
	 */
	ClassLoader getClassLoader();

	/**
	 * 返回当前容器的根目录.
	 */
	HomeDirectory getHomeDirectory();
	
	/**
	 * 返回PAPP容器对应的Spring应用上下文.
	 * 
	 * @return ConfigurableApplicationContext
	 */
	ConfigurableApplicationContext getSpringContext();
	
	//**** 服务发布 ****//
	/**
	 * 导出SAR服务.
	 *  
	 * @param exportName
	 * @param sarContainer
	 * @param props
	 * @return boolean
	 */
	boolean export(String exportName, SARContainer sarContainer, Properties props);
	
	/**
	 * 取消导出SAR服务.
	 * @param serviceName
	 * @return boolean
	 */
	boolean unexport(String serviceName);
	
	boolean isExported(String exportName);
	
	/**
	 * 处理ESA/Service-Request服务请求.
	 * 
	 * @param serviceRequest
	 * @return {@link com.garnonia.pafa.app.dto.ServiceResponse}
	 */
	@Override
	ServiceResponse handleRequest(ServiceRequest serviceRequest);

	ServiceResponse handleRequestByLocal(ServiceRequest serviceRequest, boolean local);

	//**** WEB 服务提供 ****//
	/**
	 * 处理ServletRequest请求.
	 * @param request
	 * @param response
	 * @return boolean
	 * @throws IOException 
	 * @throws ServletException 
	 */
	boolean handleWebRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	
	//**** 本地容器生命周期 ****//
	/**
	 * 启动当前容器.
	 * @return boolean
	 */
	boolean startup();
	
	/**
	 * 启动当前容器.
	 * 
	 * @param configProperties
	 * @return boolean
	 */
	boolean startup(String configProperties);
	
	boolean shutdown();
	
	/**
	 * The JVM shutdown hook in PApp calls this with false.
	 */
	boolean shutdown(boolean isShutdown);

	boolean shutdown(String configProperties);
	
	/**
	 * 判断是否已经运行中.
	 * 
	 * @return boolean
	 */
	boolean isRunning();
	
	boolean isRunning(String configProperties);

	SARContainer getSARContainer(String sarName);

	/**
	 * With onlyLocal the lookup is limited by that flag. The plain overload takes a SAR name
	 * instead of a service.
	 */
	SARContainer getSARContainer(String service, boolean onlyLocal);

	ServletContext getServletContext();
	
	void setServletContext(ServletContext svrCtx);
}
