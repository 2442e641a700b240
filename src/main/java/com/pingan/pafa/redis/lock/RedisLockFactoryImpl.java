/*
 * Creates a new RedisLockImpl on every getLock call, keyed by the namespace followed directly by
 * the object id, with an expire time in seconds that defaults to lockExpireTime, itself 3600
 * unless configured. afterPropertiesSet must succeed first, since it trims namespace and ensures
 * redis is set.
 */
package com.pingan.pafa.redis.lock;

import com.pingan.pafa.redis.Redis;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;

/**
 * 非公平锁ID工厂实现
 */
public class RedisLockFactoryImpl implements RedisLockFactory, InitializingBean {
	// 默认3600 sec
	private static final int DEF_LOCK_EXPIRE_TIME = 3600;
	/** 锁的前缀 **/
	private String namespace;
	/** 锁的生命周期 单位sec **/
	private int lockExpireTime = DEF_LOCK_EXPIRE_TIME;
	private Redis redis;

	@Override
	public RedisLock getLock(String objId) {
		return getLock(objId, lockExpireTime);
	}

	@Override
	public RedisLock getLock(String objId, int expireTime) {
		if (objId == null)
			throw new IllegalArgumentException("objId is null");
		// No separator is added: namespace lock: and id 42 give the key lock:42, and two getLock
		// calls for one id return distinct objects sharing that key.
		return new RedisLockImpl(namespace + objId, redis,
				expireTime);
	}

	@Override
	public void afterPropertiesSet() {
		if (namespace == null || (namespace = namespace.trim()).length() == 0)
			throw new FatalBeanException("namespace is null");
		if (this.redis == null)
			throw new FatalBeanException("redis is null");
	}

	/** getter/setter **/
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public int getLockExpireTime() {
		return lockExpireTime;
	}

	public void setLockExpireTime(int lockExpireTime) {
		this.lockExpireTime = lockExpireTime;
	}

	public Redis getRedis() {
		return redis;
	}

	public void setRedis(Redis redis) {
		this.redis = redis;
	}
}
