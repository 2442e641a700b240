/*
 * Process-wide holder for the root context, built once when the class loads; if construction fails
 * the error goes to stderr and get() returns null.
 */
package com.pingan.pafa.papp.root;

/**
 * PAPP根上下文
 */
public abstract class RootContext {
    private static volatile RootContext instance = null;

    static {
        try {
            instance = new RootContextBean();
        } catch (Exception ex) {
            System.err.println("Root initialized error,cause:" + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    public abstract void shutdown();

    public static RootContext get() {
        return instance;
    }
}
