package com.pingan.pafa.redis.map;

import java.util.Map;

/**
 * Redis实现的Map接口
 */
public interface RedisMap<K, V> extends Map<K, V> {
	/**
	 * ID 主要是为了分布式处理的时候使用，在整个业务系统中不可重复的
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * 是否存在
	 * 
	 * @return
	 */
	public boolean exists();
	
	/**
	 * 销毁
	 * 
	 * @return
	 */
	public boolean destroy();

	/**
	 * 过期时间，单位秒，如果过期，那么过期时间范围内没有调用修改的方法，则自动清空这个Map
	 * 
	 * @param expiredTime
	 * @return
	 */
	public boolean setExpiredTime(int expiredTime);
}
