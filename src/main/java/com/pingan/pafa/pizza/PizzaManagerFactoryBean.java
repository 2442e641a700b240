package com.pingan.pafa.pizza;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * PizzaManager盖亚加载服务Bean
 *
 * <pre>
 * 	PizzaManager盖亚加载服务Bean
 *
 * </pre>
 *
 * @see com.pingan.pafa.pizza.PizzaManager
 * @see com.pingan.pafa.pizza.PizzaManagerFactory
 * @see com.pingan.pafa.pizza.PizzaManagerFactory#newManager(String url)
 *
 * @see org.springframework.beans.factory.FactoryBean
 * @see org.springframework.beans.factory.InitializingBean
 *
 */
public class PizzaManagerFactoryBean implements FactoryBean<PizzaManager>, InitializingBean {
    /**
     *
     * PizzaManager单例对象
     *
     */
    private PizzaManager manager;
    /**
     *
     * 加载PizzaManager的服务地址url
     *
     */
    private String managerUrl;

    /**
     *
     * 属性设置完成后，调用此方法创建PizzaManager
     *
     *
     * <br/>
     * PizzaManager为单例对象
     *
     * @see com.pingan.pafa.pizza.PizzaManagerFactory#newManager(String managerUrl)
     *
     * @throws Exception
     *
     */
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after the setters, so managerUrl must already be set; the manager is
        // built once here and reused.
        manager = PizzaManagerFactory.newManager(managerUrl);
    }

    /**
     *
     * 获取PizzaManager单例
     *
     * @see com.pingan.pafa.pizza.PizzaManagerFactoryBean#manager
     *
     * @return 单例对象
     *
     * @throws Exception
     */
    @Override
    public PizzaManager getObject() throws Exception {
        // Returns null if afterPropertiesSet has not run yet.
        return manager;
    }

    /**
     *
     * 获取对象类型，返回PizzaManager类型
     *
     * @see com.pingan.pafa.pizza.PizzaManager
     *
     * @return Class PizzaManager类型
     */
    public Class<?> getObjectType() {
        return PizzaManager.class;
    }

    /**
     *
     * 是否单例模式，返回始终为true
     *
     * @return 始终为true
     */
    public boolean isSingleton() {
        // Spring caches the returned manager and hands out the same instance to every reference.
        return true;
    }

    /**
     *
     * 获取pizzaManager的服务地址url
     *
     * @return String PizzaManager 加载服务地址
     */
    public String getManagerUrl() {
        return managerUrl;
    }

    /**
     *
     * 设置PizzaManager的服务地址url
     *
     * @param managerUrl PizzaManager服务地址url
     */
    public void setManagerUrl(String managerUrl) {
        this.managerUrl = managerUrl;
    }
}
