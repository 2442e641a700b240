/*
 * Sets up configuration once, when the class is loaded, and then acts as a static front end to it.
 * The static initializer runs startup. Startup first resolves a properties file and copies its
 * non-empty entries into JVM system properties. It then builds PizzaAttrs from those system
 * properties, creates the manager from the attributes, and finally applies log4j configuration and
 * fetches the logger again. The order matters because each step reads what the step before it
 * wrote. The public getters delegate to the shared static attrs and manager fields, and shutdown
 * tears down log4j handling and then the manager.
 */
package com.pingan.pafa.pizza;

import com.garnonia.pafa.utils.MDCUtil;
import com.pingan.pafa.common.utils.InstanceSystemPropertyUtils;
import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.common.utils.Pafa5Meta;
import com.pingan.pafa.pizza.log4j.PizzaDefaultLogger;
import com.pingan.pafa.pizza.log4j.PizzaLog4jConfigHandler;
import com.pingan.pafa.pizza.utils.FomatterStringBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.springframework.util.ResourceUtils;

/**
 * Pizza工具类,用于对Pizza的底层操作. 对于一般应用，你无须使用本类.
 */
public class Pizza extends PizzaConstants {

    /** 全局属性接口 */
    private static volatile PizzaAttrs attrs;

    /** Pizza管理器 */
    private static volatile PizzaManager manager;

    /** log4j配置处理器 */
    private static PizzaLog4jConfigHandler log4jConfigHandler;

    /**
     * Logger used during startup and shutdown. It is fetched again once log4j is configured, so
     * later messages go through that configuration.
     */
    private static Log startupLogger;

    static {
        // Runs during class initialization. A PizzaException escaping here makes the JVM fail
        // initialization with ExceptionInInitializerError, so the class's static methods cannot be
        // used afterwards.
        startup();
    }

    /**
     * 执行程序,包括初始化配置管理/日志配置管理
     */
    private synchronized static void startup() {
        // Start time in nanoseconds, used for the elapsed time logged in the finally block.
        long t1 = System.nanoTime();
        startupLogger = PizzaDefaultLogger.getLogger();
        try {
            MDCUtil.set();
            startupLogger.info("\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
            startupLogger.info("PizzaStartup:"
                    + new FomatterStringBuilder("Pafa5Version", Pafa5Meta.get().getVersion())
                    .append("CurrentDate", DateFormat.getDateTimeInstance().format(new Date())));
            // 解析配置
            String configResource = resolveConfigResource();
            // 开始启动
            _startup(configResource);
        } catch (PizzaException ex) {
            // Only PizzaException is caught and logged here before being rethrown. Both
            // resolveConfigResource and _startup wrap their other failures into it, so errors from
            // those two steps always reach this log.
            startupLogger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (startupLogger.isInfoEnabled()) {
                // Integer division to microseconds, then floating division to milliseconds. For
                // example, 2,500,700 ns becomes 2500 µs and then 2.5 ms, so the sub-microsecond
                // part is dropped.
                startupLogger.info("PizzaStartuped,times=" + ((System.nanoTime() - t1) / 1000 / 1000.0) + "ms.");
                startupLogger.info("\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
            }
        }
    }

    /**
     * 获取配置文件
     * @return 配置地址
     */
    private synchronized static String resolveConfigResource() throws PizzaException {
        // Picks the resource in this order: the KEY_CONFIG_FILE system property if it is
        // non-blank; otherwise classpath:<app>.pizza.properties if pizza.app.name is non-blank;
        // otherwise DEF_CONFIG_FILE.
        String configResource = null;
        try {
            configResource = System.getProperty(KEY_CONFIG_FILE);
            InputStream resourceInput = null;
            // 解析配置管理URL及配置文件
            if (configResource == null || (configResource = configResource.trim()).length() == 0) {
                // 载入${pizza.app.name}.pizza.properties
                String appName = System.getProperty("pizza.app.name");
                if (appName != null && (appName = appName.trim()).length() > 0) {
                    // With pizza.app.name set to " demo ", the trimmed name gives
                    // classpath:demo.pizza.properties.
                    configResource = "classpath:" + appName + ".pizza.properties";
                } else {
                    configResource = DEF_CONFIG_FILE;
                }
                // ResourceUtils.getURL accepts both classpath: locations and plain URL or file
                // locations. A location that cannot be resolved or opened throws, and the catch at
                // the end wraps the error.
                resourceInput = ResourceUtils.getURL(configResource).openStream();
            } else {
                // 载入指定文件
                resourceInput = ResourceUtils.getURL(configResource).openStream();
                if (resourceInput == null) {
                    throw new FileNotFoundException("Resource=" + configResource + " not found.");
                }
            }
            if (resourceInput != null) {
                Properties properties = new Properties();
                startupLogger.info("Found Pizza configure resource=" + configResource);
                try {
                    // Reading through a UTF-8 reader, instead of Properties.load(InputStream),
                    // which assumes ISO-8859-1, lets the file contain non-Latin text directly.
                    properties.load(new InputStreamReader(resourceInput, "UTF-8"));// 按UTF-8编码读取
                } finally {
                    // Closing in finally releases the stream even when parsing fails.
                    resourceInput.close();
                }
                FomatterStringBuilder info = new FomatterStringBuilder();
                for (Object key : properties.keySet()) {
                    String value = properties.getProperty((String) key, "");
                    info.append((String) key, value);
                    // Each non-empty value overwrites any system property with the same name,
                    // including one passed with -D, so the file wins; empty values are only
                    // logged. The copy must happen before PizzaAttrs is built, because PizzaAttrs
                    // reads only system properties.
                    if (value != null && value.length() > 0) {
                        System.setProperty((String) key, value);
                    }
                }
                startupLogger.info("Parsed Pizza configure resource=" + configResource + ",propertiesSize=" +
                        properties.size() + (properties.size() > 0 ? (",properties:" + info) : ""));
            } else {
                startupLogger.info("Found Pizza configure resource:" + resourceInput);
            }
            FomatterStringBuilder info = new FomatterStringBuilder();
            // These are read back from system properties after the copy, so the log shows the
            // effective values whether they came from -D or from the file.
            info.append("pizza.app.name", System.getProperty("pizza.app.name"));
            info.append(KEY_PROJECT_ID, System.getProperty(KEY_PROJECT_ID));
            info.append("pizza.manager", System.getProperty("pizza.manager"));
            info.append("pafa.log.home", System.getProperty("pafa.log.home"));

            info.append("pafa.instance.ip", PNetUtils.getLocalHost());
            info.append("pafa.instance.name", InstanceSystemPropertyUtils.getInstanceName());

            startupLogger.info("Pizza configure initialized,primary properties:" + info);
            return configResource;
        } catch (Throwable throwable) {
            // Any failure, such as a missing resource or an I/O error, becomes a PizzaException
            // that keeps the original as its cause.
            throw new PizzaException("Loaded Pizza configure failure,cause:" + throwable.getMessage(), throwable);
        }
    }

    /**
     * 开始执行启动流程 1.初始化基本信息 2.初始化pizza管理器 3.初始化log4j管理器
     * @param fileName 配置文件及文件地址
     */
    private synchronized static void _startup(String fileName) {
        // Must run after resolveConfigResource. PizzaAttrs reads pizza.app.name (or papp.name) and
        // pizza.manager from system properties and throws PizzaException when either is blank. The
        // manager is then built from those attributes.
        try {
            // 从参数载入基本信息
            attrs = new PizzaAttrs(fileName);
            // 生成manager
            manager = PizzaManagerFactory.newManager(attrs);

            if (startupLogger.isDebugEnabled()) {
                startupLogger.debug("Loading Log4j configure by Pizza.");
            }

            // 获取log4j处理方式并完成初始化
            log4jConfigHandler = new PizzaLog4jConfigHandler();
            log4jConfigHandler.handle();
            // Fetched again after log4j is configured, so the remaining startup and shutdown
            // messages use the new configuration.
            startupLogger = PizzaDefaultLogger.getLogger();

            if (startupLogger.isDebugEnabled()) {
                startupLogger.debug("Loaded log4j configure completed.");
            }
        } catch (PizzaException ex) {
            // A PizzaException is passed on unchanged to keep its message; any other failure is
            // wrapped together with the resource name.
            throw ex;
        } catch (Throwable throwable) {
            throw new PizzaException("Pizza startup failure by resource<" + fileName + ">,cause:" +
                    throwable.getMessage(), throwable);
        }
    }

    /**
     * 获取当前应用名称
     * @return 应用名
     */
    public static String getAppName() {
        // attrs is assigned during class initialization, so it is set whenever this class is
        // usable.
        return attrs.getAppName();
    }

    /**
     * 获取当前字符集，由pizza.charset指定，默认为UTF-8
     * @return 字符集
     */
    public static Charset getCharset() {
        return attrs.getCharset();
    }

    /**
     * <p>
     * 获取配置根路径,由pizza.root属性指定
     * </p>
     * <p>
     * 默认为:/paconfigs
     * </p>
     * @return 根路径
     */
    public static String getRootPath() {
        // PizzaAttrs.setRoot trims the value, turns backslashes into slashes and adds a missing
        // leading slash, so the stored root starts with '/'.
        return attrs.getRoot();
    }

    /**
     * 获取根名称,<br>
     * 该方法等于:getRoot().substring(1)
     * @return 根名字
     */
    public static String getRootName() {
        // Drops the leading slash: /paconfigs gives paconfigs, and a root of just / gives an empty
        // string.
        return getRootPath().substring(1);
    }

    /**
     * 获取配置数据
     * @param group 组名
     * @param key 健名
     * @return 节点值
     */
    public static String get(String group, String key) {
        // manager is the interceptor that PizzaManagerFactory wraps around the implementation
        // chosen by pizza.manager. Calls require it to be set, and shutdown sets it to null.
        return manager.get(group, key);
    }

    /**
     * 判断配置数据是否存在,和get相对应
     * @param group 组名
     * @param key 健名
     * @return 是否存在
     */
    public static boolean exists(String group, String key) {
        return manager.exists(group, key);
    }

    /**
     * 监听配置变更
     * @param group 组名
     * @param key 健名
     * @param listener 回调监听事件
     */
    public static void setListener(String group, String key, ConfigChangedListener listener) {
        manager.setListener(group, key, listener);
    }

    /**
     * 移除配置变更监听
     * @param group 组名
     * @param key 健名
     * @param listener 回调监听事件
     */
    public static void removeListener(String group, String key, ConfigChangedListener listener) {
        // The manager's boolean result is discarded, so callers cannot tell whether a listener was
        // removed.
        manager.removeListener(group, key, listener);
    }

    /**
     * <p>
     * Java启动java时指定的系统属性值<br>
     * 相当于:System.getProperty(name,defaultValue)
     * </p>
     * @param key 健名
     * @param defValue 默认值
     * @return 键对应的值
     */
    public static String getProperty(String key, String defValue) {
        // Reads JVM-wide system properties, which include the values copied in from the config
        // file at startup.
        return attrs.getProperty(key, defValue);
    }

    /**
     * 根据键名获取值
     * @param key 健名
     * @return 值
     * @see java.lang.System#getProperty(java.lang.String)
     */
    public static String getProperty(String key) {
        return attrs.getProperty(key, null);
    }

    /**
     * 设置值(更改 JVM 的属性环境)
     * @param key 健
     * @param value 值
     * @see java.lang.System#setProperty(java.lang.String, java.lang.String)
     * @see java.lang.System#getProperty(java.lang.String)
     */
    public static void setProperty(String key, String value) {
        // Changes a JVM-wide system property, which all code in the process can see.
        attrs.setProperty(key, value);
    }

    /**
     * 获取布尔类型的属性值
     * @param key 键名
     * @param defValue 默认值
     * @return 对应的键值
     */
    public static boolean getBoolProperty(String key, String defValue) {
        // Boolean.valueOf is true only for "true" in any letter case. "yes" or "1" gives false,
        // and so does a missing key with a null default.
        return attrs.getBoolProperty(key, defValue);
    }

    /**
     * 获得Pizza
     * @return Pizza
     */
    public static PizzaManager getManager() {
        // Returns null after shutdown.
        return manager;
    }

    /**
     * 关闭pizza
     */
    public static void shutdown() {
        startupLogger.info("\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
        startupLogger.info("PizzaShutdown,date=" + new Date());
        // If destroy fails, the handler reference is kept and the error is only logged, so the
        // manager is still shut down afterwards.
        if (log4jConfigHandler != null) {
            try {
                log4jConfigHandler.destroy();
                log4jConfigHandler = null;
            } catch (Exception e) {
                startupLogger.error(e.getMessage(), e);
            }
        }
        // 关闭manager
        PizzaManager manager = Pizza.manager;
        // The static field is cleared before the manager is shut down. A second shutdown call then
        // finds null and skips it, and later facade calls see no manager.
        Pizza.manager = null;
        if (manager != null) {
            // 关闭manager
            manager.shutdown();
        }
    }
}
