/*
 * Lazily builds one shared instance that holds the version read from the classpath resource
 * META-INF/pafa5.meta.
 */
package com.pingan.pafa.common.utils;

import java.io.InputStream;
import java.util.Properties;

public class Pafa5Meta {
	private String version;
	
	public String getVersion() {
		return version;
	}

	private Pafa5Meta(){
		
	}
	
	private static Pafa5Meta instance;
	
	/**
	 * Synchronized, so only the first caller creates and fills the instance; later callers get the
	 * same object.
	 */
	public synchronized static Pafa5Meta get(){
		if(instance ==null){
			instance = new Pafa5Meta();
			InputStream input = Pafa5Meta.class.getResourceAsStream("/META-INF/pafa5.meta");
			// Set before loading, so a missing resource, a missing version key or any exception
			// while reading leaves "Unkown" in place.
			instance.version = "Unkown";
			if(input!=null){
				Properties properties = new Properties();
				try {
					try {
						properties.load(input);
						instance.version = properties.getProperty("version", "Unkown");
					}finally {
						input.close();
					}
				}catch (Exception ex) {
					
				}
			}
		}
		return instance;
	}
}
