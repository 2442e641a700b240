package com.pingan.pafa.pizza;

/**
 * Pizza常量
 */
public class PizzaConstants {

    /** 指定Pizza配置文件地址的系统属性名 */
    public static final String KEY_CONFIG_FILE = "pizza.config.file";

    /** 默认的Pizza配置文件地址 */
    public static final String DEF_CONFIG_FILE = "classpath:pizza.properties";

    /** 项目ID的属性名,用于载入全局变量 globalvars/&lt;projectId&gt;.properties */
    public static final String KEY_PROJECT_ID = "pizza.project.id";

}
