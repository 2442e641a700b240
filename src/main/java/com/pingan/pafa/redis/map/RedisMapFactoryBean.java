/*
 * Builds a new RedisMapBean on every get call from the shared redis, serializers and key and value
 * classes, running its afterPropertiesSet so fallback serializers are chosen per map. When
 * expiredTime is positive, each get also re-sends that expiry to Redis, so fetching a map renews
 * its lifetime. setExpiredTime and destroy act through a freshly built map for the given id.
 */
package com.pingan.pafa.redis.map;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;

/**
 * redis map工厂类
 */
public class RedisMapFactoryBean<K, V> implements RedisMapFactory<K, V> {
	private Redis redis;
	/** 默认序列化 **/
	private Serialization serialization;
	/** key序列化 **/
	private Serialization keySerialization;
	/** key类型 **/
	private Class<K> keyClazz;
	/** value类型 **/
	private Class<V> valueClazz;
	/** 过期时间，0不过期，单位s **/
	private int expiredTime;

	@Override
	public boolean setExpiredTime(String mapId, int expiredTime) {
		// Through get, a positive factory expiredTime is applied first and then replaced by this
		// one.
		return get(mapId).setExpiredTime(expiredTime);
	}

	@Override
	public boolean destroy(String mapId) {
		return get(mapId).destroy();
	}

	@Override
	public RedisMap<K, V> get(String mapId) {
		RedisMapBean<K, V> bean = new RedisMapBean<K, V>(mapId,
				this.redis, this.keySerialization, this.serialization,
				this.keyClazz, this.valueClazz);
		// Throws FatalBeanException when mapId is null or blank, or when redis or either class is
		// unset.
		bean.afterPropertiesSet();
		if (this.expiredTime > 0)
			bean.setExpiredTime(this.expiredTime);
		return bean;
	}

	public Redis getRedis() {
		return redis;
	}

	public void setRedis(Redis redis) {
		this.redis = redis;
	}

	public Serialization getSerialization() {
		return serialization;
	}

	public void setSerialization(Serialization serialization) {
		this.serialization = serialization;
	}

	public Serialization getKeySerialization() {
		return keySerialization;
	}

	public void setKeySerialization(Serialization keySerialization) {
		this.keySerialization = keySerialization;
	}

	public Class<K> getKeyClazz() {
		return keyClazz;
	}

	public void setKeyClazz(Class<K> keyClazz) {
		this.keyClazz = keyClazz;
	}

	public Class<V> getValueClazz() {
		return valueClazz;
	}

	public void setValueClazz(Class<V> valueClazz) {
		this.valueClazz = valueClazz;
	}

	public int getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(int expiredTime) {
		this.expiredTime = expiredTime;
	}

}
