/*
 * Runtime annotation for test classes or methods that carries SAR names, protocol names and a
 * configuration file path, each defaulting to empty.
 */
package com.pingan.pafa.papp.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SARContextConfiguration {
	/**
	 * SAR列表以","分割,如:spiderman,ironman,batman
	 */
	String[] sarList() default {};
	/**
	 * 协议列表
	 */
	String[] protocols() default {};
	
	/**
	 * 用于测试环境的PIZZA配置文件
	 */
	String pizzaConfigFile() default "";
}
