package com.garnonia.pafa.app.lwc.core.util;

/**
 * Class loading helpers.
 */
public class ClassUtils {

    /** The thread context class loader, else the loader of this class, else the system loader. */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException ex) {
            // no access to the thread context class loader
        }
        if (cl == null) {
            cl = ClassUtils.class.getClassLoader();
            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }
        }
        return cl;
    }
}
