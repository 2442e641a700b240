/*
 * Maps a sharding type name to a strategy. "consistentHash" and "crcmodular" get a new object per
 * call. A null, empty or "modular" type gets the one shared modular instance. Anything else is
 * loaded as a class name and instantiated.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisException;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

public class ShardingFactory {

	private static ModularRedisSharding modularRedisSharding = new ModularRedisSharding();

	public static RedisSharding getInstance(Redis redis,String type) {
		if("consistentHash".equalsIgnoreCase(type)) {
			// A new instance per call, so each caller builds and keeps its own ring.
			return new ConsistentHashRedisSharding();
		}
		else if("crcmodular".equalsIgnoreCase(type)) {
			return new CRCModularRedisSharding();
		}
		else if(type == null || type.length() == 0 || "modular".equalsIgnoreCase(type)) {
			return modularRedisSharding;
		}
		else {
			return newSharding(type);
		}
	}

	protected static RedisSharding newSharding(String className){
		Class<RedisSharding> clazz = null;
		try {
			clazz = (Class<RedisSharding>) ClassUtils.forName(className,ClassUtils.getDefaultClassLoader());
			return BeanUtils.instantiate(clazz);
		} catch (Exception e) {
			throw new RedisException(e.getMessage(),e);
		}
	}
}
