package com.pingan.pafa.redis;

import redis.clients.jedis.BinaryJedisCommands;

/**
 * 定义客户端可执行的命令,凡是RedisCommands中的定义的命令，都会有key为它的第一个参数.
 */
public interface RedisCommands extends BinaryJedisCommands {}
