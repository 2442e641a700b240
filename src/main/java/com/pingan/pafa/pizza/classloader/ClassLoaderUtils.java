/*
 * Swaps a thread's context class loader in a nested way. push installs a loader and saves the one
 * it replaced on a stack kept per thread. pop restores the loader saved most recently, so each
 * push should be matched by a later pop on the same thread.
 */
package com.pingan.pafa.pizza.classloader;

import java.util.LinkedList;

public class ClassLoaderUtils {
    private static ThreadLocal<LinkedList<ClassLoader>> threadLocal = new ThreadLocal<LinkedList<ClassLoader>>();

    public static void push(ClassLoader cl) {
        Thread curThread = Thread.currentThread();
        ClassLoader previousClassLoader = curThread.getContextClassLoader();
        curThread.setContextClassLoader(cl);
        // A null previous loader is not saved, so no entry is added for that push.
        if (previousClassLoader != null) {
            LinkedList<ClassLoader> queue = threadLocal.get();
            if (queue == null) {
                queue = new LinkedList<ClassLoader>();
                threadLocal.set(queue);
            }
            queue.addFirst(previousClassLoader);
        }
    }

    public static void pop() {
        Thread curThread = Thread.currentThread();
        LinkedList<ClassLoader> queue = threadLocal.get();
        if (queue != null) {
            // removeFirst throws NoSuchElementException when the list exists but is empty.
            ClassLoader previousClassLoader = queue.removeFirst();
            if (previousClassLoader != null) {
                curThread.setContextClassLoader(previousClassLoader);
            }
        }
    }
}
