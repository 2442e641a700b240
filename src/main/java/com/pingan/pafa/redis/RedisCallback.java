package com.pingan.pafa.redis;

import redis.clients.jedis.Jedis;

/**
 * redis 回调接口.
 */
public interface RedisCallback<T> {

    /**
     * redis 回调.
     */
    public T callback(Jedis jedis);
}
