/*
 * Builds a hash ring once in the constructor, mapping points to nodes. A hash resolves to the node
 * at the first point at or above it, wrapping to the lowest point.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisNode;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConsistentHashLocator {

    private TreeMap<Long, RedisNode> ketamaServers;
    
    private HashUtils hashUtils = HashUtils.KETAMA_HASH;
    private int numReps = 160;

    public ConsistentHashLocator(List<RedisNode> list) {
        this.ketamaServers = new TreeMap<Long, RedisNode>();
        build(list);
    }
    
    protected void build(List<RedisNode> list){
        byte digest[];
        for (RedisNode server : list) {
            // Each MD5 digest of the node string plus a counter yields four points, so 160/4 = 40
            // digests give 160 points per node. A point shared by two nodes keeps the later one.
            for (int i = 0; i < this.numReps / 4; i++) {
                digest = hashUtils.computeMd5(server.toString() + i);
                for (int h = 0; h < 4; h++) {
                    // Reads bytes h*4 to h*4+3 little-endian as an unsigned 32-bit value; for h=1,
                    // byte 7 is the highest.
                    long k = ((long)(digest[3+h*4]&0xFF) << 24)
                            | ((long)(digest[2+h*4]&0xFF) << 16)
                            | ((long)(digest[1+h*4]&0xFF) << 8)
                            | (digest[h*4]&0xFF);

                    ketamaServers.put(k, server);
                }
            }
        }
    }

    public RedisNode locateByKey(byte[] key) {
        long hash = hashUtils.hash(key);
        return locateByHashcode(hash);
    }

	public RedisNode locateByHashcode(long hash) {
		Long key = hash;
		if (! ketamaServers.containsKey(key)) {
			SortedMap<Long, RedisNode> tailMap = ketamaServers.tailMap(key);
			// No point at or above the hash, so wrap around to the ring's lowest point.
			if (tailMap.isEmpty()) {
				key = ketamaServers.firstKey();
			}
			else {
				key = tailMap.firstKey();
			}
		}

		return ketamaServers.get(key);
	}

}
