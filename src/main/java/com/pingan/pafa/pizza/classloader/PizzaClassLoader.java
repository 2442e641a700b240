/*
 * A URLClassLoader that starts with one URL and a parent and can grow later: addURL is made
 * public, so callers can add jars after creation, and the name is used only by toString.
 */
package com.pingan.pafa.pizza.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 命名的URL类装载器,可在创建后加入类库(jar)地址.
 */
public class PizzaClassLoader extends URLClassLoader {

    private final String name;

    /**
     * @param name 名称,如"PAPP#appName"或SAR名
     * @param url 类目录地址
     * @param parent 父类装载器
     */
    public PizzaClassLoader(String name, URL url, ClassLoader parent) {
        super(new URL[] { url }, parent);
        this.name = name;
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    public String toString() {
        return "PizzaClassLoader<" + name + ">";
    }
}
