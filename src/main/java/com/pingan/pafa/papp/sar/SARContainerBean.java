/*
 * Runs one service archive: the constructor reads sar/<name>.properties into SARAttrs. startup
 * builds an isolated class loader and a child Spring context under the container's context. It
 * takes the ESA dispatcher and web dispatcher from that context and exports each ESA the
 * dispatcher lists, and shutdown reverses this. One lock serialises startup, shutdown and late
 * servlet-context attachment, while request handling reads the current fields without it.
 */
package com.pingan.pafa.papp.sar;

import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.biz.ac.ApplicationControllerException;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PAppContainer;
import com.pingan.pafa.papp.sar.context.SARSpringContext;
import com.pingan.pafa.papp.sar.event.SARSartupedEvent;
import com.pingan.pafa.papp.sar.event.SARShutdownEvent;
import com.pingan.pafa.papp.sar.lib.SARClassLoaderFactory;
import com.pingan.pafa.papp.web.WebDispatcher;
import com.pingan.pafa.pizza.classloader.ClassLoaderUtils;
import com.pingan.pafa.pizza.utils.PizzaProperties;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * SAR容器实现
 *
 */
public final class SARContainerBean implements SARContainer, Ordered {
    /**
     * Appended to the SAR name to form the properties path, e.g. sar/demo.properties for SAR demo.
     */
    public static final String KEY_PREFIX_CONFIG = ".properties";
    private transient SARAttrs attrs;                              //SAR属性配置

    private transient ConfigurableApplicationContext springContext; //当前SAR上下文容器

    private transient SARDispatcher dispatcher;
    private transient ClassLoader classLoader;
    private PAppContainer pappContainer;
    /**
     * Written only by startup and shutdown under the lock; isRunning reads it without the lock.
     */
    private boolean running;
    private transient WebDispatcher webDispatcher;
    private final Lock lock = new ReentrantLock();

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * 构建服务归档(SAR)容器实例.
     *
     * @param sarName SAR名称
     * @param pappContainer 所属PAPPContainer实例
     */
    public SARContainerBean(String sarName, PAppContainer pappContainer) {
        this.pappContainer = pappContainer;

        //读取SAR特定的配置文件
        //格式 sar/xxx.properties
        PizzaProperties properties = new PizzaProperties("sar/" + sarName + KEY_PREFIX_CONFIG);

        if (logger.isInfoEnabled()) {
            logger.info("SAR:" + sarName + " configure properties=" + properties);
        }

        attrs = new SARAttrs(sarName, properties);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String getSARName() {
        return attrs.getSarName();
    }

    /**
     * The thread context class loader is switched to the SAR loader before the context is built
     * and is left set on return.
     */
    protected void _newSpringContext(ApplicationContext parent, ClassLoader classLoader, SARAttrs attrs) {
        Thread.currentThread().setContextClassLoader(classLoader);

        SARSpringContext context = new SARSpringContext();

        this.attrs = attrs;

        springContext = context.newSpringContext(parent, classLoader, attrs, pappContainer.getServletContext());

        dispatcher = context.getDispatcher();

        Set<String> esaNameSet = dispatcher.getExportESAs();

        webDispatcher = context.getWebDispatcher();

        // The started event is published before ESAs are exported, so listeners in this context
        // see the SAR before the container registers its services.
        springContext.publishEvent(new SARSartupedEvent(this));

        // Each ESA is exported with its own properties from resolveESAConfig, which may be null.
        if (esaNameSet != null && esaNameSet.size() > 0) {
            /*
             * 自动发布ESA服务
             */
            for (String esaName : esaNameSet) {
                pappContainer.export(esaName, this, resolveESAConfig(esaName));
            }
        }
    }

    /**
     * 启动当前SAR服务.
     */
    public boolean startup() {
        SARAttrs attrs = this.attrs;
        String sarName = attrs.getSarName();
        lock.lock();

        try {
            SARClassLoaderFactory classloaderFactory = new SARClassLoaderFactory(attrs, pappContainer.getHomeDirectory());

            //获取classLoader
            classLoader = classloaderFactory.getClassLoader(pappContainer.getClassLoader());

            if (logger.isInfoEnabled()) {
                logger.info("SAR<" + sarName + ">startup...");
            }

            // Nanoseconds are integer-divided by 1000 and then divided by 1000.0; e.g. 2,500,000
            // ns logs 2.5ms.
            long t1 = System.nanoTime();

            _newSpringContext(pappContainer.getSpringContext(), classLoader, attrs);

            if (logger.isInfoEnabled()) {
                logger.info("SAR<" + sarName + ">startup completed, times=" + (System.nanoTime() - t1) / 1000 / 1000.0 + "ms.");
            }

            running = true;
        } catch (Throwable th) {
            logger.error("SAR<" + sarName + ">startup failed,cause:\n" + th.getLocalizedMessage(), th);
            if (springContext != null) {
                springContext.close();
                springContext = null;
            }
            running = false;
        } finally {
            lock.unlock();
        }

        return running;
    }

    /**
     * 关闭当前SAR服务.
     *
     * @param unexportESAs 是否反发布所属SAR中的ESA服务.
     */
    public void shutdown(boolean unexportESAs) {
        lock.lock();
        try {
            innerShutdown(unexportESAs);
        } finally {
            // Cleared in finally so the SAR is marked stopped even if innerShutdown throws.
            running = false;
            lock.unlock();
        }
    }

    /**
     * Needs dispatcher set, i.e. between startup and shutdown; null means no configuration map or
     * no entry for esaName.
     */
    public Properties resolveESAConfig(String esaName) {
        Map<String, Properties> configs = dispatcher.getESAConfigures();
        return (configs == null) ? null : configs.get(esaName);
    }

    protected void innerShutdown(boolean unexportESAs) {
        SARAttrs attrs = this.attrs;
        String sarName = attrs.getSarName();

        if (logger.isInfoEnabled()) {
            logger.info("SAR<" + sarName + ">shutdown now.");
        }

        Set<String> esas = null;

        // ESAs are unexported before the Spring context closes; a failure on one is logged and the
        // loop carries on with the rest.
        if (unexportESAs && dispatcher != null) {
            esas = dispatcher.getExportESAs();
        }

        if (esas != null) {
            for (String esaName : esas) {
                logger.info("UnexportESA<" + esaName + "> by SAR<" + sarName + ">shutdown...");

                try {
                    pappContainer.unexport(esaName);
                } catch (Exception e) {
                    logger.error("SAR<" + sarName + ">shutdown error,cause:\n" + e.getLocalizedMessage(), e);
                }
            }
        }

        try {
            // The shutdown event is published while the context is still open; errors from it or
            // from close are logged, not rethrown.
            if (springContext != null) {
                //发布 SARShutdownEvent 事件
                springContext.publishEvent(new SARShutdownEvent(this));
                springContext.close();
            }
        } catch (Throwable th) {
            logger.error("SAR<" + sarName + ">shutdown error,cause:\n" + th.getLocalizedMessage(), th);
        }

        // References are dropped even if closing failed; handleWebRequest then returns false and
        // getDispatcher returns null.
        springContext = null;
        webDispatcher = null;
        dispatcher = null;
        classLoader = null;
        pappContainer = null;

        if (logger.isInfoEnabled()) {
            logger.info("SAR<" + sarName + ">shutdown completed.");
        }
    }

    public boolean handleWebRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // The field is read once into a local so the same loader is pushed and popped even if
        // shutdown clears the field meanwhile.
        ClassLoader classLoader = this.classLoader;
        try {
            if (classLoader != null) {
                ClassLoaderUtils.push(classLoader);
            }

            // Returns false when no web dispatcher is present.
            return (webDispatcher != null) && webDispatcher.handleRequest(request, response);
        } finally {
            if (classLoader != null) {
                ClassLoaderUtils.pop();
            }
        }
    }

    /**
     * 请求分发.
     *
     * @param request
     * @return
     * @throws ApplicationControllerException
     */
    public ServiceResponse handleRequest(ServiceRequest request) throws ApplicationControllerException, RemoteException {
        ClassLoader classLoader = this.classLoader;
        try {
            if (classLoader != null) {
                ClassLoaderUtils.push(classLoader);
            }
            // The SAR loader stays pushed for the whole dispatch and is popped in finally whatever
            // the outcome.
            return getDispatcher().handleRequest(request);
        } finally {
            if (classLoader != null) {
                ClassLoaderUtils.pop();
            }
        }
    }

    public ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }

    public ApplicationController getDispatcher() {
        return dispatcher;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        // Non-web SARs return without taking the lock; for web SARs the cast below expects a
        // ConfigurableWebApplicationContext.
        if (!attrs.isWebEnable()) {
            return;
        }

        lock.lock();
        try {
            ConfigurableWebApplicationContext context = (ConfigurableWebApplicationContext) getSpringContext();

            if (context == null) {
                return;
            }

            // A servlet context is attached only to a started context that has none; a second
            // attempt is logged as an error and changes nothing.
            if (context.getServletContext() == null) {
                logger.info("SAR<" + attrs.getSarName() + "> set ServletContext on started,ServletContext=" + servletContext);
                SARSpringContext.setServletContextOnStarted(context, servletContext);
            } else {
                logger.error("SAR<" + attrs.getSarName() + "> ServletContext be seted.");
            }
        } finally {
            lock.unlock();
        }
    }

    public WebDispatcher getWebDispatcher() {
        return webDispatcher;
    }

    @Override
    public int getOrder() {
        // Taken from sar.order, default 0.
        return attrs.getOrder();
    }
}
