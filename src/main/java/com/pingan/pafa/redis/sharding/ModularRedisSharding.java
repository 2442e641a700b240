/*
 * Picks the node at index (ketama hash of the key) mod node count.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisNode;

import java.util.List;

public class ModularRedisSharding extends AbstractSharding {

	@Override
	protected RedisNode doSelect(List<RedisNode> nodes,byte[] key) {

		long hashcode = HashUtils.KETAMA_HASH.hash(key);
		int modular = (int)(hashcode  % nodes.size());

		return nodes.get(modular);
	}

}
