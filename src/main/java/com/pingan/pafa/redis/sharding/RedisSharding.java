/*
 * Strategy for choosing which node in a list serves a key.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisNode;

import java.util.List;

public interface RedisSharding {

	public RedisNode select(List<RedisNode> nodes,byte[] key);
}
