/*
 * Creates PizzaManager instances from a manager URL, either through static helpers or as a Spring
 * FactoryBean. The URL's protocol selects an implementation class name from a fixed registry. That
 * class is loaded through the root class loader, instantiated with its no-argument constructor and
 * initialized with the URL. The result is returned wrapped in a PizzaManagerInterceptor that
 * carries the project ID and the local-backup flag. The FactoryBean path builds one manager from
 * its url property and reuses it.
 */
package com.pingan.pafa.pizza;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.pizza.impl.PizzaManagerInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;

/**
 * {@link PizzaManager} 接口工厂类
 */
public class PizzaManagerFactory implements FactoryBean<PizzaManager> {

    /** 配置管理器的注册映射表 */
    private static Map<String, String> managerTypeMap = new HashMap<String, String>();

    static {
        // 注册Pizza配置管理器实现类
        managerTypeMap.put("local", "com.pingan.pafa.pizza.impl.LocalPizzaManager");
        // The local and classpath protocols share the same implementation class.
        managerTypeMap.put("classpath", "com.pingan.pafa.pizza.impl.LocalPizzaManager");
        managerTypeMap.put("zookeeper", "com.pingan.pafa.pizza.impl.ZookeeperPizzaManager");
        managerTypeMap.put("redis", "com.pingan.pafa.pizza.impl.RedisPizzaManager");
    }

    /** 数据管理器路径url */
    private String url;

    /** 数据管理器实例 */
    private PizzaManager pizzaManager;

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public PizzaManager getObject() throws Exception {
        // Created lazily on the first request and cached, so later calls return the same instance,
        // which matches isSingleton.
        if (pizzaManager == null) {
            // url must be set through setUrl before the first getObject call.
            if (url == null) {
                throw new IllegalArgumentException("url required.");
            }
            pizzaManager = newManager(url);
        }
        return pizzaManager;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType() {
        return PizzaManager.class;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * 新建一个{@link PizzaManager}接口的实例
     * @param attrs 数据管理器路径(Pizza配置的基本属性)
     * @return {@link PizzaManager}接口的实例
     */
    public static PizzaManager newManager(PizzaAttrs attrs) {
        // This is the overload Pizza uses at startup, and the only public one that passes a
        // project ID and the pizza.local.backup flag through.
        return newManager(attrs.getProjectId(), attrs.getManagerURL(), attrs.isLocalBackup());
    }

    /**
     * 根据String字符串新建一个{@link PizzaManager}接口的实例
     * @param url 数据管理器路径
     * @return {@link PizzaManager}接口的实例
     */
    public static PizzaManager newManager(String url) {
        PURL managerURL = PURL.valueOf(url);
        return newManager(managerURL);
    }

    /**
     * 根据PURL新建新建一个{@link PizzaManager}接口的实例
     * @param url 数据管理器路径
     * @return {@link PizzaManager}接口的实例
     */
    public static PizzaManager newManager(PURL url) {
        // Callers using a String or a PURL get no project ID and no local backup.
        return newManager(null, url, false);
    }

    /**
     * 根据各项参数新建新建一个{@link PizzaManager}接口的实例
     * @param projectId 项目ID
     * @param url 数据管理器路径
     * @param isLocalBackup 是否进行本地备份
     * @return {@link PizzaManager}接口的实例
     */
    protected static PizzaManager newManager(String projectId, PURL url, boolean isLocalBackup) {
        // The protocol picks the implementation; for example, a manager URL whose protocol is
        // redis maps to RedisPizzaManager. An unregistered protocol fails just below.
        String managerType = url.getProtocol();

        // Holding the registry lock through loading, instantiation and init makes creation happen
        // one manager at a time, so a slow init delays every other creation.
        synchronized (managerTypeMap) {// 防止并发创建
            // 1.先获得manager对应的类名
            String clazzName = managerTypeMap.get(managerType);

            if (clazzName == null) {
                throw new PizzaException("Not registered PizzaManager <" + managerType + ">");
            }
            Class<?> clazz = null;
            // PizzaManager对象
            PizzaManager manager = null;

            // 2.载入Manager实现类
            try {
                // Loaded through the root class loader from Pafa5ConfigUtils, not through the
                // caller's class loader.
                clazz = Pafa5ConfigUtils.getRootClassLoader().loadClass(clazzName);
            } catch (ClassNotFoundException ex) {
                throw new PizzaException("Not found PizzaManager class<" + clazzName + "> for<"
                        + managerType + ">", ex);
            }
            // 3.新建实例
            try {
                // Requires an accessible no-argument constructor. Because the cast is inside the
                // try, a class that does not implement PizzaManager is also reported as a
                // PizzaException here.
                manager = (PizzaManager) clazz.newInstance();
            } catch (Throwable throwable) {
                throw new PizzaException("PizzaManager<" + managerType + "> <"
                        + clazzName + "> for defined error:" + throwable.getMessage(),
                        throwable);
            }

            // 4.初始化
            try {
                // A manager whose init fails is discarded and never wrapped or returned.
                manager.init(url);
            } catch (Throwable throwable) {
                throw new PizzaException("ConfigureManager<" + managerType + "> <"
                        + clazzName + "> for init fail:" + throwable.getMessage(),
                        throwable);
            }

            // 5.返回拦截器
            return new PizzaManagerInterceptor(projectId, manager, isLocalBackup);
        }
    }

    /**
     * 获取数据管理器路径
     * @return 数据管理器路径
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置数据管理器路径
     * @param url 数据管理器路径
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
