/*
 * Fetches passwords through CyberArkUtil, using the credential file path, safe and folder settings
 * read from cyberArk.* properties. The constructor reads system properties without writing them
 * back. refreshConfig(Properties) validates new settings, swaps them in as the volatile config and
 * copies them to system properties. getPassword(PasswordContext) queries CyberArk only when a
 * config is present and enabled. When it is not, or when nothing is read, it falls back to the
 * context's default password.
 */
package com.pingan.pafa.common.security.cyber;

import com.alibaba.fastjson.JSONObject;
import com.garnonia.pafa.util.CyberArkUtil;
import com.pingan.pafa.common.security.PasswordContext;
import com.pingan.pafa.common.security.PasswordProvider;
import com.pingan.pafa.common.security.PasswordProviderException;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CyberArk密码获取
 */
public class CyberPasswordProvider implements PasswordProvider {

    protected Log logger = LogFactory.getLog(this.getClass());

    private volatile CyberPasswordConfig config;

    public CyberPasswordProvider() {
        this.refreshConfig(System.getProperties(), false);
    }

    public void refreshConfig(Properties properties) {
        this.refreshConfig(properties, true);
    }

    public void refreshConfig(Properties properties, boolean updateSystemProperties) {
        String enable = properties.getProperty("cyberArk.enable");
        // Without cyberArk.enable the current config stays as it is, so a provider built without
        // that system property keeps a null config and serves only default passwords.
        if (enable == null) {
            return;
        }
        CyberPasswordConfig config = new CyberPasswordConfig();
        config.setEnable("true".equalsIgnoreCase(enable));
        config.setCredFilePath(properties.getProperty("cyberArk.credFilePath"));
        config.setSafe(properties.getProperty("cyberArk.safe"));
        config.setFolder(properties.getProperty("cyberArk.folder"));
        // All three settings are required even when enable is false; if one is missing, the call
        // throws and the previous config is kept.
        if (config.getCredFilePath() == null || config.getFolder() == null || config.getSafe() == null) {
            throw new PasswordProviderException("CyberPasswordProvider configure error,config:" + config);
        }
        if (logger.isInfoEnabled()) {
            logger.info("RefreshConfig:" + JSONObject.toJSONString(config));
        }

        this.config = config;

        if (updateSystemProperties) {
            toSystemProperties(this.config);
        }
    }

    protected void toSystemProperties(CyberPasswordConfig config) {
        System.setProperty("cyberArk.enable", "" + config.isEnable());
        System.setProperty("cyberArk.credFilePath", config.getCredFilePath());
        System.setProperty("cyberArk.safe", config.getSafe());
        System.setProperty("cyberArk.folder", config.getFolder());
    }

    /**
     * CyberArkUtil reads its inputs from, and its answer is read back out of, the same Properties
     * object; a blank answer is trimmed to null and logged as a warning, not thrown.
     */
    public String getPassword(String key) throws Exception {
        Properties properties = new Properties();
        properties.put("cyberArkCredFilePath", this.config.getCredFilePath());
        properties.put("cyberArkSafe", this.config.getSafe());
        properties.put("cyberArkFolder", this.config.getFolder());
        properties.put("java.naming.security.principal", key);

        CyberArkUtil.cyberArkHandler(properties);

        String ret = properties.getProperty("java.naming.security.credentials");
        if (ret == null || (ret = ret.trim()).length() == 0) {
            ret = null;
            logger.warn("CyberArkUtil error: readed pwd failure  by config:" + properties);
        } else if (logger.isInfoEnabled()) {
            logger.info("Readed pwd success by CyberArkUtil for key<" + key + ">...");

        }

        return ret;
    }

    @Override
    public String getPassword(PasswordContext context) {
        String key = context.getKey();
        try {
            String password = null;
            if (this.config != null && this.config.isEnable()) {
                // A blank key fails with NullPointerException, which the outer catch wraps in a
                // PasswordProviderException.
                if (key == null || (key = key.trim()).length() == 0) {
                    throw new NullPointerException("Password key  is null.");
                }
                password = getPassword(key);
            }
            if (password != null) {
                return password;
            }
            // Fallback order: the CyberArk password, then the context default, then an exception
            // if required, else null. For example, a disabled config with no default and required
            // false returns null.
            if (context.getDefaultPassword() == null) {
                if (context.isRequired()) {
                    throw new PasswordProviderException(
                            new StringBuilder()
                                    .append("CyberArkUtil error: readed password failure for cyberUser:").append(key)
                                    .append(" by config:").append(this.config).toString());
                } else {
                    return password;
                }
            } else {
                return context.getDefaultPassword();
            }
        } catch (PasswordProviderException pe) {
            throw pe;
        } catch (Throwable th) {
            throw new PasswordProviderException(
                    new StringBuilder().append("CyberArkUtil error for cyberUser:").append(key).append(" by config:")
                            .append(this.config).append(",cause:").append(th.getMessage()).toString(), th);
        }
    }

}
