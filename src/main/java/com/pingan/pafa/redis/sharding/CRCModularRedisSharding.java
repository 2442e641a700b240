/*
 * Picks the node at index CRC32(key) mod node count. getValue is an unsigned 32-bit value held in
 * a long, so the index is never negative.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisNode;

import java.util.List;
import java.util.zip.CRC32;

public class CRCModularRedisSharding extends AbstractSharding {

	@Override
	protected RedisNode doSelect(List<RedisNode> nodes,byte[] key) {
		CRC32 crc32 = new CRC32();
		crc32.update(key);

		long c = crc32.getValue();
		int modular = (int)(c % nodes.size());

		return nodes.get(modular);
	}

}
