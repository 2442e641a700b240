/*
 * Exposes the default class loader through one static call that delegates to Pafa5ConfigUtils.
 */
package com.garnonia.pafa.app.lwc.core.util;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;

/**
 * Class loading helpers.
 */
public class ClassUtils {

    /** The thread context class loader, else the framework's own loader. */
    public static ClassLoader getDefaultClassLoader() {
        return Pafa5ConfigUtils.getDefaultClassLoader();
    }
}
