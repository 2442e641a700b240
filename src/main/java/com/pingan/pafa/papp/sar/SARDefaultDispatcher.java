/*
 * Routes service requests inside one SAR's Spring context: method-call requests go to a bean
 * method dispatcher, and others go to the ESA dispatcher bean that exported the requested service
 * ID, optionally through ordered filters. Spring injects the context, then afterPropertiesSet
 * gathers the filter and exception resolver beans. getExportESAs must run before routing, because
 * only it fills the name-to-dispatcher map. Any failure is offered to the resolvers before it is
 * rethrown.
 */
package com.pingan.pafa.papp.sar;

import com.garnonia.pafa.ac.BeanMethodDispatcher;
import com.garnonia.pafa.ac.ServiceMethodRequest;
import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.esa.ESADispatcher;
import com.pingan.pafa.papp.esa.ESAsConfigResolver;
import com.pingan.pafa.papp.esa.exception.ESAExceptionResolver;
import com.pingan.pafa.papp.esa.filter.DefESAFilterChain;
import com.pingan.pafa.papp.esa.filter.ESAFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.OrderComparator;

public class SARDefaultDispatcher implements SARDispatcher, InitializingBean,
		ApplicationContextAware {
	protected Log logger = LogFactory.getLog(getClass());
	private BeanMethodDispatcher beanMethodDispatcher;

	protected ApplicationContext applicationContext;

	private List<ESAFilter> esaFilters;// esa过滤器

	/**
	 * Maps each ESA name to the dispatcher bean that exports it; stays null until getExportESAs
	 * builds it, so getDispatcher finds nothing before that call.
	 */
	private transient Map<String, ApplicationController> esaDispatchers;

	private transient Map<String, Properties> esaConfigs;

	private List<ESAExceptionResolver> exceptionResolvers;

	public ServiceResponse handleRequest(ServiceRequest request)
			throws ApplicationControllerException {
		// Every Throwable, Errors included, is first offered to the resolvers; if none answers,
		// runtime and controller exceptions are rethrown unchanged and anything else is wrapped in
		// an ApplicationControllerException.
		try {
			return _handleRequest(request);
		} catch (Throwable e) {
			ServiceResponse response = processHandlerException(request, e);
			if (response != null) {
				return response;
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			if (e instanceof ApplicationControllerException) {
				throw (ApplicationControllerException) e;
			}
			throw new ApplicationControllerException(e);
		}
	}

	/**
	 * Asks the resolvers in their sorted order and returns the first non-null response, or null
	 * when no resolver was registered or none answered.
	 */
	protected ServiceResponse processHandlerException(ServiceRequest request,
			Throwable ex) {
		if (exceptionResolvers == null) {
			return null;
		}
		ServiceResponse resp = null;
		for (ESAExceptionResolver exceptionResolver : exceptionResolvers) {
			resp = exceptionResolver.resolveException(request, ex);
			if (resp != null) {
				break;
			}
		}
		return resp;
	}

	protected ServiceResponse _handleRequest(ServiceRequest request)
			throws Throwable {
		ApplicationController dispatcher = null;
		if (request instanceof ServiceMethodRequest) {
			BeanMethodDispatcher beanMethodDispatcher = getBeanMethodDispatcher();
			if (beanMethodDispatcher == null) {
				throw new IllegalArgumentException("Not found dispatcher for request<" + request + "> .");
			}
			return beanMethodDispatcher.handleRequest(request);
		}
		dispatcher = getDispatcher(request);
		// Filters wrap the dispatch in a chain that receives the looked-up dispatcher; the chain
		// is cleared in finally whether doFilter returns or throws.
		if (esaFilters != null && esaFilters.size() > 0) {
			DefESAFilterChain chain = null;
			try {
				chain = new DefESAFilterChain(esaFilters, dispatcher);
				return chain.doFilter(request);
			} finally {
				if (chain != null) {
					chain.clear();
				}
			}
		}
		if (dispatcher == null) {
			throw new IllegalArgumentException("Not found dispatcher for action<"
					+ request.getRequestedServiceID() + "> .");
		}
		return dispatcher.handleRequest(request);
	}

	protected ApplicationController getDispatcher(ServiceRequest request) {
		String esaName = request.getRequestedServiceID();
		// Lookup is by the requested service ID; an unbuilt or empty map yields null, as does an
		// unknown ID.
		if (esaDispatchers != null && esaDispatchers.size() > 0) {
			return esaDispatchers.get(esaName);
		}
		return null;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public BeanMethodDispatcher getBeanMethodDispatcher()
			throws ApplicationControllerException {
		// Created lazily with the injected context when none was set, so this getter does not
		// return null; it throws FatalBeanException if no context was injected.
		if (beanMethodDispatcher == null) {
			beanMethodDispatcher = new BeanMethodDispatcher();
			beanMethodDispatcher.setApplicationContext(getApplicationContext());
		}
		return beanMethodDispatcher;
	}

	public void setBeanMethodDispatcher(BeanMethodDispatcher beanMethodDispatcher) {
		this.beanMethodDispatcher = beanMethodDispatcher;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Filter beans found in the context are appended to any existing list and sorted with
		// OrderComparator, so lower order values run first.
		Map<String, ESAFilter> beans = getApplicationContext().getBeansOfType(ESAFilter.class);
		if (beans != null && beans.size() > 0) {
			if (esaFilters == null) {
				esaFilters = new ArrayList<ESAFilter>(beans.size());
			}
			esaFilters.addAll(beans.values());
			// 排序
			OrderComparator.sort(esaFilters);
		}

		// Resolver beans replace the list and are sorted the same way; when none are found the
		// field stays null and failures are rethrown unresolved.
		Map<String, ESAExceptionResolver> matchingBeans = getApplicationContext().getBeansOfType(ESAExceptionResolver.class);
		if (!matchingBeans.isEmpty())
		{
			exceptionResolvers = new ArrayList<ESAExceptionResolver>(matchingBeans.values());
			OrderComparator.sort(exceptionResolvers);
		}
	}

	/**
	 * Throws when Spring has not injected a context, which makes setApplicationContext a
	 * precondition for initialisation and for the lazy lookups below.
	 */
	protected ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			throw new FatalBeanException(
					"Not setter ApplicationContext or ApplicationContext initialized fail.");
		}
		return applicationContext;
	}

	@Override
	public Set<String> getExportESAs() {
		// Built once: each ESADispatcher bean is asked for its exported names and mapped under
		// each of them; if two beans export the same name, the bean later in the name order wins.
		if (esaDispatchers == null) {
			esaDispatchers = new HashMap<String, ApplicationController>();
			String[] beanNames = getApplicationContext().getBeanNamesForType(
					ESADispatcher.class);
			if (beanNames != null && beanNames.length > 0) {
				for (int i = 0; i < beanNames.length; i++) {
					ESADispatcher bean = getApplicationContext().getBean(
							beanNames[i], ESADispatcher.class);
					Set<String> esaSet = bean.resolveExportESAs();
					if (esaSet != null) {
						for (String esaName : esaSet) {
							esaDispatchers.put(esaName, bean);
						}
					}
				}
			}
		}
		// Returns null rather than an empty set when nothing is exported, and otherwise a copy, so
		// callers cannot change the routing map.
		if (esaDispatchers == null || esaDispatchers.size() == 0) {
			return null;
		}
		return new HashSet<String>(esaDispatchers.keySet());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Properties> getESAConfigures() {
		// Built once by merging the map of each ESAsConfigResolver; for a duplicate ESA name, the
		// later resolver's Properties replace the earlier ones. The cached map itself is returned,
		// so changes made by callers persist.
		if (esaConfigs == null) {
			esaConfigs = new HashMap<String, Properties>();
			String[] beanNames = getApplicationContext().getBeanNamesForType(
					ESAsConfigResolver.class);
			if (beanNames != null && beanNames.length > 0) {
				for (int i = 0; i < beanNames.length; i++) {
					ESAsConfigResolver bean = getApplicationContext()
							.getBean(beanNames[i], ESAsConfigResolver.class);
					Map<String, Properties> configs = bean
							.resolveESAsConfig();
					if (configs != null && configs.size() > 0) {
						esaConfigs.putAll(configs);
					}
				}
			}
		}
		return esaConfigs;
	}
}
