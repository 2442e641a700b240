/*
 * Loads PasswordProvider implementations by class name, keeps one instance per name in a shared
 * cache, and tracks a default provider. The class name comes from the pafa5.password.provider
 * property, falling back to the CyberArk provider class. getDefaultProvider lazily resolves the
 * default from system properties. refreshProviderConfig either reconfigures a provider that is
 * already cached, or creates one and can make it the default. New instances are loaded through the
 * root class loader, built with the no-argument constructor and configured before they are cached.
 */
package com.pingan.pafa.common.security;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasswordProviderFactory {

    protected static Log logger = LogFactory.getLog(PasswordProviderFactory.class);

    public static final String PROPERTY_KEY = "pafa5.password.provider";
    public static final String DEF_PROVIDER = "com.pingan.pafa.common.security.cyber.CyberPasswordProvider";

    private static volatile Map<String, PasswordProvider> providerCacheMap = new ConcurrentHashMap<String, PasswordProvider>();
    private static volatile PasswordProvider defaultProvider;

    /**
     * @return the default provider
     */
    public static PasswordProvider getDefaultProvider() {
        // Two racing threads may both get here, but for the same class name getOrCreateProvider's
        // cache hands both of them one instance.
        if (defaultProvider == null) {
            defaultProvider = getOrCreateProvider(System.getProperties());
        }
        return defaultProvider;
    }

    public static void refreshProviderConfig(Properties configure) {
        refreshProviderConfig(configure, true);
    }

    public static void refreshProviderConfig(Properties configure, boolean beDefault) {
        String providerClassName = configure.getProperty(PROPERTY_KEY, DEF_PROVIDER);
        PasswordProvider provider = providerCacheMap.get(providerClassName);
        // A cached provider is only reconfigured; this branch never changes the default, even when
        // beDefault is true.
        if (provider != null) {
            provider.refreshConfig(configure);
        } else {
            provider = getOrCreateProvider(providerClassName, configure);
            if (beDefault) {
                PasswordProviderFactory.defaultProvider = provider;
            }
        }
    }

    protected static PasswordProvider getOrCreateProvider(Properties configure) {
        String providerClassName = configure.getProperty(PROPERTY_KEY, DEF_PROVIDER);
        return getOrCreateProvider(providerClassName, configure);
    }

    protected static PasswordProvider getOrCreateProvider(String providerClassName, Properties configure) {
        PasswordProvider provider = providerCacheMap.get(providerClassName);
        if (provider == null) {
            // Double-checked: repeating the get inside the lock stops two threads from each
            // creating and caching a provider for the same name.
            synchronized (providerCacheMap) {
                provider = providerCacheMap.get(providerClassName);
                if (provider == null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Inited password provider:" + providerClassName + ".");
                    }
                    provider = newProvider(providerClassName, configure);
                    providerCacheMap.put(providerClassName, provider);
                }
            }
        }
        return provider;

    }

    /**
     * Any failure here (class not found, instantiation error, or refreshConfig throwing) becomes a
     * PasswordProviderException carrying the cause, so getOrCreateProvider never caches a provider
     * whose setup failed.
     */
    protected static PasswordProvider newProvider(String providerClassName, Properties configure) {
        PasswordProvider result = null;
        Class<?> clazz = null;
        try {
            clazz = Pafa5ConfigUtils.getRootClassLoader().loadClass(providerClassName);
        } catch (ClassNotFoundException e) {
            throw new PasswordProviderException("Not found  PasswordProvider class<" + providerClassName + ">", e);
        }
        try {
            result = (PasswordProvider) clazz.newInstance();
        } catch (Throwable e) {
            throw new PasswordProviderException("PasswordProvider<" + providerClassName + "> defined error:"
                    + e.getMessage(), e);
        }

        try {
            result.refreshConfig(configure);
        } catch (Throwable e) {
            throw new PasswordProviderException("PasswordProvider<" + providerClassName + ">init failure:"
                    + e.getMessage(), e);
        }
        return result;

    }

}
