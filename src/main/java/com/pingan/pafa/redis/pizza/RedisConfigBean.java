/*
 * Builds a Redis client from a text configuration value supplied through the BaseConfigListener
 * lifecycle, and exposes it to Spring as a singleton FactoryBean. At startup, onStatupLoad passes
 * the value to getObject(String), which parses it into Properties, wraps them in a new
 * RedisFactoryBean stored in factoryBean, and returns that bean's object. The no-argument
 * getObject delegates to the same stored factory bean, so the startup load must have run first.
 * Later value changes are ignored, and destroy releases the stored factory bean.
 */
package com.pingan.pafa.redis.pizza;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.BaseConfigListener;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisFactoryBean;

import java.util.Properties;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.FactoryBean;

/**
 * Title: RedisConfigBean
 * Description:
 *    Redis配置配置类
 */
public class RedisConfigBean extends BaseConfigListener implements FactoryBean<Redis>{

  /** FactoryBean **/
  private RedisFactoryBean factoryBean;
  
  public RedisConfigBean(){
    super();
    this.setDynamicConfig(false);
  }
  
  @Override
  public Redis getObject() throws Exception {
    return factoryBean.getObject();
  }

  @Override
  public Class<?> getObjectType() {
    return Redis.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  /**
   * Empty, so a changed configuration value leaves the existing client and factory bean as they
   * are.
   */
  @Override
  public void onChanged(String configValue) {}

  protected Properties getProperties(String configValue) throws Exception {
    // Configuration
    if(logger.isDebugEnabled()){
      logger.debug("Redis config<"+this.getConfigKey()+">,configValue:\n"+configValue);
    }
    // Blank input is rejected after trimming: "  " becomes "" and throws, and getObject(String)
    // turns that into a FatalBeanException.
    if(configValue == null || (configValue=configValue.trim()).length()==0){
      throw new IllegalArgumentException("configValue is null");
    }
    return Pafa5ConfigUtils.toProperties(configValue);
  }
  
  protected RedisFactoryBean getFactoryBean(Properties prop) throws Exception {
    RedisFactoryBean fb = new RedisFactoryBean();
    fb.setProperties(prop);
    return fb;
  }
  
  protected Redis getObject(String configValue){
    try {
      Properties prop = getProperties(configValue);
      factoryBean = getFactoryBean(prop);
      return factoryBean.getObject();
    } catch (Throwable th) {
      // Any failure, parse errors included, is rethrown with the config key and the raw value, so
      // startup fails with the offending text in the message.
      throw new FatalBeanException("Redis config<"+this.getConfigKey()+"> error:"+th.getMessage()+",configValue:\n"+configValue,th);
    }
  }
  
  /**
   * onStatupLoad
   * @param configValue
   */
  @Override
  protected void onStatupLoad(String configValue){
    getObject(configValue);
  }

  /**
   * afterPropertiesSet
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    // default configGroup is redis:
    if(this.getConfigGroup()==null){
      this.setConfigGroup("redis");
    }
    // The group is defaulted before super.afterPropertiesSet(), so any use of it there sees
    // "redis" rather than null.
    super.afterPropertiesSet();
  }
  
  @Override
  public void destroy() throws Exception {
	  // factoryBean stays null when no startup load succeeded, so only a factory bean that was
	  // actually built is destroyed.
	  if(this.factoryBean != null){
		  this.factoryBean.destroy();
	  }
	super.destroy();
  }
}
