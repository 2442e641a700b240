/*
 * Maps a serialization type name to a Serialization. "json" and "java" return shared static
 * instances. A null, empty or "string" type returns the one the Redis object supplies. Any other
 * value is loaded as a class name and instantiated.
 */
package com.pingan.pafa.redis.serialize;

import com.pingan.pafa.common.serialize.JavaSerialization;
import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisException;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

public class SerializationFactory {

	private static JavaSerialization javaSerialization = new JavaSerialization();

	/**
	 * Volatile, so a thread that sees it non-null also sees the fully built object from the
	 * double-checked creation below.
	 */
	private static volatile Serialization jsonSerialization = null;

	protected Serialization getSerialization(Redis redis, String type) {
		if("json".equalsIgnoreCase(type)) {
			if(jsonSerialization == null) {
				synchronized(SerializationFactory.class) {
					if(jsonSerialization == null) {
						jsonSerialization = newSerialization("com.pingan.pafa.common.serialize.FastJsonSerialization");
					}
				}
			}
			return jsonSerialization;
		}
		else if("java".equalsIgnoreCase(type)) {
			return javaSerialization;
		}
		else if(type == null || type.length() == 0 || "string".equalsIgnoreCase(type)) {
			return redis.getStringSerialization();
		}
		else {
			// Each call loads and instantiates a new object, and nothing is cached.
			return newSerialization(type);
		}
	}

	private Serialization newSerialization(String className){
		Class<Serialization> clazz = null;
		try {
			clazz = (Class<Serialization>) ClassUtils.forName(className,ClassUtils.getDefaultClassLoader());
			return BeanUtils.instantiate(clazz);
		} catch (Exception e) {
			// Any class-loading or instantiation failure is rethrown as a RedisException that
			// keeps the cause.
			throw new RedisException(e.getMessage(),e);
		}
	}

}
