/*
 * Lets the ibatis config location be given as a list of Spring resource patterns. During
 * initialization each pattern is resolved through the injected ApplicationContext, in order. The
 * first resource that exists becomes the config location before the parent class initializes. If
 * no list is set or nothing exists, the parent's own config location is kept.
 */
package com.pingan.pafa.pizza.ibatis;

import com.garnonia.pafa.app.lwc.service.persistence.dao.ibatis.SqlMapClientFactoryBean;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * 
 * 盖亚ibatis客户端工厂Bean
 *
 * <pre>
 * 	PizzaSqlMapClientFactoryBean
 *
 * 
 * </pre>
 *
 * @see org.springframework.beans.factory.InitializingBean
 * @see org.springframework.context.ApplicationContext
 * 
 */
public class PizzaSqlMapClientFactoryBean extends SqlMapClientFactoryBean implements ApplicationContextAware {
	
	/**
	 * Unresolved Config Locations
	 * 
	 */
	private String[] unresolvedConfigLocations;
	/**
	 * applicationContext
	 * 
	 */
	private ApplicationContext context;

	/**
	 * 
	 * 设置configLocation
	 * 
	 * <pre>
	 * 	设置configLocation
	 *
	 * </pre>
	 *
	 * @throws IOException
	 * 
	 * @see com.pingan.pafa.pizza.ibatis.PizzaSqlMapClientFactoryBean#initConfig()
	 */
	@Override
	public void afterPropertiesSet() throws IOException {
		initConfig();
		// This call runs after initConfig so that the parent builds with the resolved location.
		super.afterPropertiesSet();
	}

	// 使用第一个存在的资源作为configLocation
	protected void initConfig() throws IOException {
		if (unresolvedConfigLocations != null) {
			Resource foundResource = null;
			Resource[] unresolvedResources = null;
			for (String unresolvedConfigLocation : unresolvedConfigLocations) {
				// context is set through setApplicationContext, which Spring calls before
				// afterPropertiesSet. A wildcard pattern can match several resources.
				unresolvedResources = context.getResources(unresolvedConfigLocation);
				for(Resource resource : unresolvedResources) {
					if(resource.exists()) {
						foundResource = resource;
						break;
					}
				}
				// This break also ends the outer loop, so an earlier pattern wins even when later
				// ones match.
				if(foundResource != null) {
					break;
				}
			}
			if (foundResource != null) {
				setConfigLocation(foundResource);
			}
		}

	}

	public String[] getUnresolvedConfigLocations() {
		return unresolvedConfigLocations;
	}

	public void setUnresolvedConfigLocations(String[] unresolvedConfigLocations) {
		this.unresolvedConfigLocations = unresolvedConfigLocations;
	}
	/**
	 * 
	 * 设置ApplicationContext
	 * 
	 * <pre>
	 * 	设置ApplicationContext
	 *
	 * </pre>
	 *
	 * @param context
	 * 
	 */
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context = context;
	}
}
