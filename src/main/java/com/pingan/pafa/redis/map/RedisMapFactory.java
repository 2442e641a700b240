package com.pingan.pafa.redis.map;

/**
 * Maps obtained with the same mapId share one Redis hash stored under that id.
 */
public interface RedisMapFactory<K, V> {
	/**
	 * 获取map对象，如果map不存在则创建一个
	 * @param mapId
	 * @return
	 */
	public RedisMap<K, V> get(String mapId);

	/**
	 * 设置过期时间，单位s
	 * @param mapId
	 * @param expiredTime
	 * @return
	 */
	public boolean setExpiredTime(String mapId, int expiredTime);
	
	/**
	 * 根据mapId销毁Redis中的map
	 * @param mapId
	 * @return
	 */
	public boolean destroy(String mapId);
}
