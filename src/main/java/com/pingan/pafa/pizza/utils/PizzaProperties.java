/*
 * Properties subclass, with static helpers, that fills a Properties object from the text read
 * through a PizzaURL. Every path ends in the four-argument loadProperties, which gets a reader
 * from the URL, loads it and closes it.
 */
package com.pingan.pafa.pizza.utils;

import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.classloader.PizzaURL;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PizzaProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public PizzaProperties(PizzaURL pizzaURL,boolean requriedExists){
		load(pizzaURL,requriedExists);
	}
	
	public PizzaProperties(String pizzaURL,boolean requriedExists){
		this(PizzaURL.valueOf(pizzaURL),requriedExists);
	}
	
	public PizzaProperties(String pizzaURL){
		this(PizzaURL.valueOf(pizzaURL),false);
	}
	
	public PizzaProperties(){		
	}
	
	public PizzaProperties(PizzaURL pizzaURL){
		this(pizzaURL,false);
	}
	
	public void load(PizzaURL pizzaURL){
		load(pizzaURL, false);
	}
	
	public void load(PizzaURL pizzaURL,boolean requriedExists){
		loadProperties(this, pizzaURL,requriedExists);
	}
	
	public static Properties loadProperties(PizzaURL pizzaURL){
		return loadProperties(pizzaURL, false);
	}
	
	public static Properties loadProperties(PizzaURL pizzaURL,boolean requriedExists){
		return loadProperties(null, pizzaURL, requriedExists);
	}
	
	public static Properties loadProperties(Properties properties,PizzaURL pizzaURL){
		return loadProperties(properties, pizzaURL, false);
	}
	
	public static Properties loadProperties(Properties properties,PizzaURL pizzaURL,boolean requriedExists){
		Reader reader = pizzaURL.getReader(requriedExists);
		// When the URL gives no reader, nothing is loaded and the object passed in is returned as
		// it was. For the overloads without a Properties argument, that value is null.
		if(null != reader){
			if(properties == null){
				properties = new Properties();
			}
			try {
				properties.load(reader);
			} catch (IOException e) {
				// Read failures surface as the unchecked PizzaException, which keeps the original
				// cause.
				throw new PizzaException(e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}		
		return properties;
	}

}
