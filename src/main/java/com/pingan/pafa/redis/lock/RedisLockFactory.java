package com.pingan.pafa.redis.lock;

/**
 * 非公平锁工厂接口；获取锁的方式返回锁接口，可自行配置一次获取锁的超时时间，也可使用默认超时时间
 *
 */
public interface RedisLockFactory {
	/**
	 * object id
	 * 
	 * @param objId
	 *            对象id
	 * @return {@link RedisLock}
	 */
	public RedisLock getLock(String objId);
	
	/**
	 * object id
	 * 
	 * @param objId
	 *            对象id
	 * @param expireTime
	 *            锁的生命周期 单位sec
	 * @return {@link RedisLock}
	 */
	public RedisLock getLock(String objId, int expireTime);
}
