/*
 * Builds a PApp Spring application context and then copies framework beans from it into fields for
 * later lookup. newContext always loads the inner default XML, built from a template with attrs
 * and appName. It adds "papp/<appName>.spring.xml" when that exists and registers the attrs'
 * properties as a singleton during refresh. It then refreshes the context and calls initBeans.
 * initBeans fills the web dispatcher (only when web is enabled), the ordered lists of filters,
 * exporters, exception resolvers and web SA resolvers, the ServletContext and the FlingMonitor.
 * The getters return these fields, which stay null until newContext runs or when no matching bean
 * exists.
 */
package com.pingan.pafa.papp.context;

import com.pingan.pafa.fling.monitor.FlingMonitor;
import com.pingan.pafa.papp.ESAExporter;
import com.pingan.pafa.papp.PAppAttrs;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.esa.exception.ESAExceptionResolver;
import com.pingan.pafa.papp.esa.filter.ESAFilter;
import com.pingan.pafa.papp.utils.PAppInnerResourceUtils;
import com.pingan.pafa.papp.web.PAppWebDispatcher;
import com.pingan.pafa.papp.web.WebSAResolver;
import com.pingan.pafa.papp.web.support.ServletContextResolver;
import com.pingan.pafa.pizza.spring.PizzaResource;
import com.pingan.pafa.pizza.spring.PizzaXmlApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.Resource;

/**
 * PApp的spring配置组件，PApp它自身的默认spring xml配置文件为{@code PAPP_DEF_SPRING_XML}
 */
public class PAppSpringContext {
	protected static final String KEY_PREFIX_SPRING = ".spring.xml";
	
	/**
	 * Bean id under which newContext registers a ConfigurePropertiesFactoryBean wrapping
	 * attrs.getProperties().
	 */
	public static final String BEAN_ID_PROPERTIES="_papp_properties";
	private static final String PAPP_DEF_SPRING_XML = "context/papp_default.spring.xml";
	
	protected Log logger=LogFactory.getLog(getClass());
	
	/**
	 * Set only when attrs.isWebEnable() is true, and otherwise stays null.
	 */
	private PAppWebDispatcher webDispatcher;
	/**
	 * The only list that is appended to rather than replaced, so calling newContext twice on one
	 * instance collects the filters of both contexts.
	 */
	private List<ESAFilter> esaFilters;
	private List<ESAExceptionResolver> exceptionResolvers;
	private List<WebSAResolver> webSAResolvers;
	private ServletContext servletContext;
	private List<ESAExporter> exporters;
	private FlingMonitor flingMonitor;
	
	/**
	 * 创建名为{@code appName}的PApp spring上下文：<br/>
	 * 1.始终加载PApp内部默认配置PAPP_DEF_SPRING_XML；<br/>
	 * 2.若存在"papp/appName + KEY_PREFIX_SPRING"，其中KEY_PREFIX_SPRING=".spring.xml"，则一并加载；<br/>
	 * 例如appName为"test",则搜索"papp/test.spring.xml"
	 * @param attrs
	 * @return
	 */
	public ConfigurableApplicationContext newContext(final PAppAttrs attrs) {
		// appName
		String appName=attrs.getAppName();
		
		ConfigurableApplicationContext pappContext=null;
		// 存在约定优于配置思想，如果"papp/appName.spring.xml"存在
		PizzaResource def=new PizzaResource("papp/"+appName+KEY_PREFIX_SPRING);
		// In both branches the inner default resource comes first in the array, and the app file
		// follows it.
		if(def.exists()){
			// 存在，则加载它
			pappContext =new PizzaXmlApplicationContext(appName, new Resource[]{getInnerResource(attrs),def});
		} else{
			// 不存在，加载PApp默认的配置信息
			pappContext =new PizzaXmlApplicationContext(appName, new Resource[]{getInnerResource(attrs)});
		}
		if(logger.isInfoEnabled()){
			logger.info("PappContext="+pappContext+"");
		}
		// register bean factory postProcessor
		pappContext.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			@Override
			public void postProcessBeanFactory(
					ConfigurableListableBeanFactory beanFactory)
					throws BeansException {
				// A BeanFactoryPostProcessor runs during refresh before ordinary singletons are
				// created, so other beans can depend on this properties bean.
				beanFactory.registerSingleton(BEAN_ID_PROPERTIES,
						new ConfigurePropertiesFactoryBean(attrs.getProperties()));
			}
		});
		// Must come after addBeanFactoryPostProcessor, since a post-processor added after refresh
		// does not take part in it; initBeans in turn needs the refreshed context to look up
		// beans.
		pappContext.refresh();
		initBeans(pappContext,attrs);
		return pappContext;
	}

	private static final String DEF_WEB_DISPATCHER_BEAN_NAME=
			"_papp_def_web_dispatcher";
	protected void initBeans(ConfigurableApplicationContext pappContext,
			PAppAttrs attrs) {
		// 启用web时，才加载处理web请求的前端控制器
		if(attrs.isWebEnable()){
			// A null dispatcher name selects "_papp_def_web_dispatcher"; if the bean is missing or
			// has the wrong type, PAppException is thrown.
			forWebDispacher(pappContext,attrs.getWebDispatcher());
		}
		forESAFilter(pappContext);
		forExporters(pappContext);
		forExceptionResolvers(pappContext);
		forServletContext(pappContext);
		forFlingMonitor(pappContext);
		// web sa resolvers
		forSARWebResolvers(pappContext);
	}
	/**
	 * 如果webDispatcherBeanName为null，则搜索id为{@code DEF_WEB_DISPATCHER_BEAN_NAME}的
	 * web dispatcher，否则搜索id为webDispatcherBeanName的web dispatcher
	 * @param webDispatcherBeanName
	 */
	protected void forWebDispacher(
			ConfigurableApplicationContext pappContext,
			String webDispatcherBeanName) {
		try {
			if(webDispatcherBeanName==null){
				webDispatcher=pappContext.getBean(DEF_WEB_DISPATCHER_BEAN_NAME,PAppWebDispatcher.class);
			} else{
				webDispatcher=pappContext.getBean(webDispatcherBeanName,PAppWebDispatcher.class);
			}
		} catch (BeansException ex) {
			throw new PAppException("Not found default web request dispatcher,cause:"+ex.getMessage(),ex);
		}
	}

	protected void forESAFilter(ConfigurableApplicationContext pappContext) {
		// EsaFilter
		Map<String,ESAFilter> beans=pappContext.getBeansOfType(ESAFilter.class);
		// A null or empty result leaves esaFilters as it was.
		if(beans!=null && beans.size()>0){
			if(esaFilters==null){
				esaFilters=new ArrayList<ESAFilter>(beans.size());
			}
			esaFilters.addAll(beans.values());
			// OrderComparator sorts ascending by Ordered.getOrder(), so beans that do not
			// implement Ordered sort last, with lowest precedence.
			OrderComparator.sort(esaFilters);
		}	
	}
	protected void forFlingMonitor(ConfigurableApplicationContext pappContext) {
		// FlingMonitor
		String[] flingMonitorBeanNames=pappContext.getBeanNamesForType(FlingMonitor.class);
		// No FlingMonitor bean leaves the field null, and exactly one is fetched by its name.
		if(flingMonitorBeanNames!=null && flingMonitorBeanNames.length>0){
			// Two or more candidates are a hard failure here, while duplicate
			// ServletContextResolvers are only logged.
			if(flingMonitorBeanNames.length>1){
				throw new PAppException("Can't resolve FlingMonitor,cause found many beans:"
			+Arrays.toString(flingMonitorBeanNames)+" for interface:"+FlingMonitor.class.getName());
			}
			flingMonitor =pappContext.getBean(flingMonitorBeanNames[0],FlingMonitor.class);
		}
	}

	/**
	 * 搜索所有Exporter并排序
	 * @param pappContext
	 */
	protected void forExporters(
			ConfigurableApplicationContext pappContext) {
		Map<String,ESAExporter> matchingBeans = pappContext.getBeansOfType(ESAExporter.class);
		// Spring's getBeansOfType returns an empty map rather than null; when it is empty the
		// field keeps its previous value.
		if(!matchingBeans.isEmpty()){
			exporters=new ArrayList<ESAExporter>(matchingBeans.values());
			OrderComparator.sort(exporters);
		}
		
	}

	protected void forExceptionResolvers(
			ConfigurableApplicationContext pappContext) {
		Map<String,ESAExceptionResolver> matchingBeans = pappContext.getBeansOfType(ESAExceptionResolver.class);
		if(!matchingBeans.isEmpty()){
			exceptionResolvers=new ArrayList<ESAExceptionResolver>(matchingBeans.values());
			OrderComparator.sort(exceptionResolvers);
		}
	}
	
	protected void forSARWebResolvers(
			ConfigurableApplicationContext pappContext) {
		Map<String,WebSAResolver> matchingBeans = pappContext.getBeansOfType(WebSAResolver.class);
		if(!matchingBeans.isEmpty()){
			webSAResolvers=new ArrayList<WebSAResolver>(matchingBeans.values());
			OrderComparator.sort(webSAResolvers);
		}
	}

	protected void forServletContext(ConfigurableApplicationContext pappContext) {
		// ServletContext
		String[] beanNames=pappContext.getBeanNamesForType(ServletContextResolver.class);
		if(beanNames!=null && beanNames.length>0){
			// With exactly one resolver its result must be non-null, or startup fails with
			// PAppException.
			if(beanNames.length==1){
				//Get initial ServletContext
				servletContext=(pappContext.getBean(beanNames[0],ServletContextResolver.class))
				.resolveServletContext();
				if(servletContext==null){
					throw new PAppException("Bean:"+beanNames[0]+" error,resolveServletContext()=null");
				}
			} else{
				//找到多个ServletContextResolver，无法确定ServletContext，记录错误
				logger.error("Can't resolve servletContext,cause found many beans:"
				+Arrays.toString(beanNames)+" for interface:"+ServletContextResolver.class.getName());
			}
		}
		
	}

	/**
	 * 获取PApp内部的默认配置文件resource，即"context/papp_default.spring.xml"
	 * @param attrs
	 * @return
	 */
	protected Resource getInnerResource(PAppAttrs attrs){
		// The model exposes attrs and appName under those keys to
		// PAppInnerResourceUtils.getResource along with the default XML path.
		Map<Object, Object> model=new HashMap<Object, Object>(8);
		model.put("attrs", attrs);
		model.put("appName", attrs.getAppName());
		return PAppInnerResourceUtils.getResource(PAPP_DEF_SPRING_XML, model);
	}

	public List<ESAExporter> getExporters() {
		return exporters;
	}

	public PAppWebDispatcher getWebDispatcher() {
		return webDispatcher;
	}

	public List<ESAFilter> getEsaFilters() {
		// An empty list is reported as null, so callers only need a null check.
		if(esaFilters!=null && esaFilters.size()>0){
			return esaFilters;
		} else{
			return null;
		}
	}

	public List<ESAExceptionResolver> getExceptionResolvers() {
		return exceptionResolvers;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public FlingMonitor getFlingMonitor() {
		return flingMonitor;
	}
	
	public List<WebSAResolver> getWebSAResolvers(){
		return webSAResolvers;
	}
}
