package com.pingan.pafa.pizza;

import com.pingan.pafa.common.utils.PURL;

import java.nio.charset.Charset;

/**
 * Pizza配置的基本属性
 */
public class PizzaAttrs {

    /** 当前应用名称 */
    private String appName;

    /** Pizza配置路径的根结点名 */
    private String root;

    /** 字符编码 */
    private Charset charset;

    /** 配置管理器的配置(即pizza.manager属性的值) */
    private String manager;

    /** 配置管理器的URL */
    private PURL managerURL;

    /** 是否在使用远程管理器时，进行本地备份 */
    private boolean localBackup;

    /** 项目ID */
    private String projectId;

    /**
     * Used only to name the file in error messages.
     */
    private String configFileName;

    public PizzaAttrs(String configFileName) {
        this.configFileName = configFileName;
        // pizza.app.name takes precedence over papp.name. The trimmed value is written back to
        // papp.name, and a blank value throws.
        appName = getProperty("pizza.app.name");
        if (appName == null) {
            appName = getProperty("papp.name");
        }
        if (appName == null || (appName = appName.trim()).length() == 0) {
            _throwEx("pizza.app.name is null.");
        } else {
            // 设置papp.name
            setProperty("papp.name", appName);
        }

        // Defaults: root "/paconfigs", charset UTF-8, local backup false.
        setRoot(getProperty("pizza.root", "/paconfigs"));
        // An unknown or unsupported charset name makes Charset.forName throw during construction.
        setCharset(getProperty("pizza.charset", "UTF-8"));
        manager = getProperty("pizza.manager");
        if (manager == null || (manager = manager.trim()).length() == 0) {
            _throwEx("pizza.manager");
        }
        setManager(manager);
        setProjectId(getProperty(PizzaConstants.KEY_PROJECT_ID));
        setLocalBackup(this.getBoolProperty("pizza.local.backup", "false"));
    }

    /**
     * Always throws. Callers rely on it never returning.
     */
    protected void _throwEx(String propertyName) {
        throw new PizzaException("Not found property <" + propertyName + "> by pizza config file<" + configFileName +
                ">.");
    }

    /**
     * 获取应用名称
     * @return 应用名称
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 获取根路径
     * @return 根路径
     */
    public String getRoot() {
        return root;
    }

    /**
     * 设置根路径
     * @param rootPath 根路径
     */
    public void setRoot(String rootPath) {
        // Normalized to forward slashes with a leading '/'. For example, " paconfigs\app " becomes
        // "/paconfigs/app". An empty or all-blank value makes charAt(0) throw.
        rootPath = rootPath.trim().replace('\\', '/');
        if (rootPath.charAt(0) != '/') {
            rootPath = '/' + rootPath;
        }
        this.root = rootPath;
    }

    /**
     * 设置数据管理器
     * @param manager 数据管理器
     */
    public void setManager(String manager) {
        this.manager = manager;
        try {
            // Parse errors are rethrown with the property name and config file, so the bad entry
            // can be located.
            this.managerURL = PURL.valueOf(this.manager);
        } catch (RuntimeException ex) {
            // 产生更加详细的提示信息
            throw new PizzaException("Property <pizza.manager> value=<" + manager + ">" +
                    " format error by pizza config file<" + configFileName + ">," + ex.getMessage(), ex);
        }
    }

    /**
     * 获取字符集编码
     * @return 字符编码
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * 设置字符集编码
     * @param charset 字符编码
     */
    public void setCharset(String charset) {
        this.charset = Charset.forName(charset);
    }

    /**
     * 获取Boolean属性值
     * @param key 键
     * @param defValue 默认值
     * @return 键对应的值
     */
    public boolean getBoolProperty(String key, String defValue) {
        // Only "true", ignoring case, gives true. Every other value, including null, gives false.
        return Boolean.valueOf(getProperty(key, defValue));
    }

    /**
     * 获取key对应的值
     * @param key 键名
     * @param defaultValue 默认值
     * @return key对应的值
     * @see java.lang.System#getProperty(java.lang.String, java.lang.String)
     */
    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * 获取key对应的值
     * @param key 键名
     * @return key对应的值
     * @see java.lang.System#getProperty(java.lang.String)
     */
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * 是否进行本地备份
     * @return 是否进行本地备份
     */
    public boolean isLocalBackup() {
        return localBackup;
    }

    /**
     * 是否进行本地备份
     * @param localBackup 是否进行本地备份
     */
    public void setLocalBackup(boolean localBackup) {
        this.localBackup = localBackup;
    }

    /**
     * 获取配置数据管理器URI形式
     * @return 配置数据管理器URI
     */
    public PURL getManagerURL() {
        return managerURL;
    }

    /**
     * 修改JVM变量值，Java属性(System.getProperty)
     * @param key 键名
     * @param value 键名的值
     * @see java.lang.System#getProperty(java.lang.String, java.lang.String)
     * @see java.lang.System#setProperty(java.lang.String, java.lang.String)
     */
    public void setProperty(String key, String value) {
        // System.setProperty throws NullPointerException for a null key or value.
        System.setProperty(key, value);
    }

    /**
     * 获取当前项目ID
     * @return 项目ID
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * 设置项目ID
     * @param projectId 当前项目ID
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

}
