/*
 * Exports each ESA as a Dubbo service and keeps it by name so it can later be unexported. export
 * builds a ServiceConfig from the subclass's registry and protocol settings, exports it and
 * records it. unexport removes and unexports one service, and destroy unexports all that remain.
 * The registry and protocol configurations are fetched again from the subclass on every export.
 */
package com.pingan.pafa.papp.protocol.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.pingan.pafa.papp.ESAExporter;
import com.pingan.pafa.papp.sar.SARContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Dubbo ESA发布: 每个ESA发布为一个泛化服务(接口名=ESA名称),由ESADubboGenericService处理.
 */
public abstract class DubboESAExportBean implements ESAExporter, DisposableBean {

	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * ESA名称 -> 已发布的服务
	 */
	private final Map<String, ServiceConfig<GenericService>> services = new ConcurrentHashMap<String, ServiceConfig<GenericService>>();

	protected abstract RegistryConfig getRegistryConfig();

	protected abstract ProtocolConfig getProtocolConfig();

	@Override
	public boolean export(String esaName, SARContext sarRoot, Properties properties) {
		// The application name comes from dubbo.application.name, which the subclass sets to the
		// PApp name.
		ApplicationConfig application = new ApplicationConfig();
		DubboConfigUtils.appendDefProperties(application);

		ServiceConfig<GenericService> service = new ServiceConfig<GenericService>();
		service.setApplication(application);
		service.setRegistry(getRegistryConfig());
		service.setProtocol(getProtocolConfig());
		service.setInterface(esaName);
		// A GenericService ref makes Dubbo export it as generic="true".
		service.setRef(new ESADubboGenericService());
		// The service is recorded only after export returns; if export throws, nothing is stored
		// and the exception propagates.
		service.export();
		services.put(esaName, service);
		if (logger.isInfoEnabled()) {
			logger.info("ESA<" + esaName + "> of SAR<" + sarRoot.getSARName() + "> exported by dubbo.");
		}
		return true;
	}

	@Override
	public boolean unexport(String esaName, SARContext sarRoot) {
		// Removing before unexporting means a second unexport of the same name finds nothing and
		// returns false.
		ServiceConfig<GenericService> service = services.remove(esaName);
		if (service == null) {
			return false;
		}
		service.unexport();
		if (logger.isInfoEnabled()) {
			logger.info("ESA<" + esaName + "> unexported from dubbo.");
		}
		return true;
	}

	@Override
	public void destroy() {
		// Iterates over a copy of the keys and removes each entry before unexporting; remove may
		// return null if an unexport took the entry in between, hence the check.
		List<String> esaNames = new ArrayList<String>(services.keySet());
		for (String esaName : esaNames) {
			ServiceConfig<GenericService> service = services.remove(esaName);
			if (service != null) {
				service.unexport();
			}
		}
	}
}
