/*
 * Dubbo application controller client for a SAR whose consumer name defaults to the resolved
 * sar.name placeholder when neither a consumer config nor a consumer name was set.
 */
package com.pingan.pafa.papp.sar.context;

import com.pingan.pafa.papp.context.PAppDubboApplicationControllerClient;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;

public class SARDubboApplicationControllerClient extends PAppDubboApplicationControllerClient implements BeanFactoryAware{
	private BeanFactory beanFactory;
	public SARDubboApplicationControllerClient()
	{
		
	}
	
	/**
	 * The default is applied before delegating to the parent initialisation, so that step already
	 * has the name.
	 */
	public void afterPropertiesSet() throws Exception {
		if (getConsumerConfig() == null && getConsumerName() == null)
		{
			setConsumerName(resolveSARValue("${sar.name}"));
		}
		super.afterPropertiesSet();
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * Resolves ${...} placeholders through a configurable bean factory; without one, or before
	 * setBeanFactory has run, the text comes back unchanged, for example the literal
	 * "${sar.name}".
	 */
	protected String resolveSARValue(String value)
	{
		if (beanFactory != null && (beanFactory instanceof ConfigurableBeanFactory))
		{
			ConfigurableBeanFactory cbf = (ConfigurableBeanFactory)beanFactory;
			return cbf.resolveEmbeddedValue(value);
		}
		return value;
	}
	
	
}
