package com.pingan.pafa.redis;

import java.lang.reflect.Method;

import redis.clients.jedis.JedisPool;

/**
 * Redis单元<br>
 */
public interface RedisNode {

    /**
     * 执行命令
     * 
     * @param commandMethod
     *            命令接口方法
     * @param args
     *            参数
     */
    Object invokeCommand(Method commandMethod, Object[] args);

    /**
     * 注销
     */
    void destroy();

    /**
     * 获取Redis命令集合(被委派给Jedis执行)
     */
    RedisCommands getCommands();

    /**
     * 提供直接访问Redis的开放性控制
     */
    <T> T access(RedisCallback<T> callback);

    /**
     * 连接池
     */
    public JedisPool getConnectedPool();
}
