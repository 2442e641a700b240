package com.pingan.pafa.redis.cache;

/**
 * Redis缓存
 */
public interface RedisCache<V> {

    /**
     * 设置其超时时间
     * 
     * @param expireTime
     *            以秒为单位
     */
    public boolean expire(final String key, final int expireTime);

    /**
     * 将指定的对象设置缓存，不存在则添加
     * 
     * @param key
     * @param value
     */
    void set(String key, V value);

    /**
     * 
     * 同set(String key, V value)
     * 
     * @param key
     * @param value
     * @param expires
     *            有效期间限制
     */
    void set(String key, V value, int expires);

    /**
     * 添加缓存
     * 
     * @param key
     * @param value
     * @return 如果已存在缓存则添加无效
     */
    boolean add(String key, V value);

    /**
     * 添加缓存
     * 
     * @param key
     * @param value
     * @param expires
     *            key的过期时间，单位 ：秒
     * @return 如果已存在，则添加无效
     */
    boolean add(String key, V value, int expires);

    /**
     * 从缓存中获取对象
     * 
     * @param key
     */
    V get(String key);

    /**
     * 删除缓存对象
     */
    boolean remove(String key);

    /**
     * @return 返回名称空间
     */
    String getNamespace();
}
