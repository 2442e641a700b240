package com.pingan.pafa.redis;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.cache.RedisCache;
import com.pingan.pafa.redis.counter.RedisInteger;
import com.pingan.pafa.redis.counter.RedisLong;
import com.pingan.pafa.redis.map.RedisMap;
import com.pingan.pafa.redis.queue.RedisQueue;

import java.nio.charset.Charset;
import java.util.concurrent.locks.Lock;

/**
 * redis接口(redis已经根据key作sharding)
 */
public interface Redis {

    /**
     * 得到分布式命令对象(RedisCommands的代理对象), 对执行方法提前定位到对应的节点进行执行.
     */
    public RedisCommands getCommands();

    /**
     * 根据key定位.
     */
    public RedisNode shardingLocate(String key);

    /**
     * 根据key定位.
     */
    public RedisNode shardingLocate(byte[] key);

    /**
     * 得到第一个节点.
     */
    public RedisNode getFirstNode();

    /**
     * 访问第一个节点(为了方便，封装起来).
     */
    public <T> T accessFirstNode(RedisCallback<T> callback);

    /**
     * 得到字符串的序列化器.
     */
    public Serialization getStringSerialization();

    /**
     * 得到默认的序列化器.
     */
    public Serialization getDefSerialization();

    /**
     * 得到默认的字符集编码.
     */
    public Charset getDefCharset();

    /**
     * 加载一个map.
     */
    public <K, V> RedisMap<K, V> loadMap(
        String id, Class<K> keyClazz, Class<V> valueClazz);

    /**
     * 加载一个map.
     */
    public <K, V> RedisMap<K, V> loadMap(String id, Class<K> keyClazz, Class<V> valueClazz,
                                         Serialization valueSerialization);

    /**
     * 加载一个cache.
     */
    public <V> RedisCache<V> loadCache(String namespace, Class<V> valueClazz);

    /**
     * 加载一个cache.
     */
    public <V> RedisCache<V> loadCache(String namespace, Class<V> valueClazz,
                                       Serialization valueSerialization);

    /**
     * 加载一个队列.
     */
    public <E> RedisQueue<E> loadQueue(String queueId, Class<E> elementClazz);

    /**
     * 加载一个队列.
     */
    public <E> RedisQueue<E> loadQueue(String queueId, Class<E> elementClazz,
                                       Serialization valueSerialization);

    /**
     * 加载一个计数器.
     */
    public RedisInteger loadIntegerCounter(String counterId);

    /**
     * 加载一个计数器.
     */
    public RedisLong loadLongCounter(String counterId);

    /**
     * 得到锁对象.
     */
    public Lock getThreadLock();

    /**
     * 销毁.
     */
    public void destroy();
}
