/*
 * Selects nodes by consistent hashing. The ring is built lazily under a lock with double-checking,
 * from the list passed on the first call, and later calls reuse it.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisNode;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConsistentHashRedisSharding extends AbstractSharding {

	private volatile ConsistentHashLocator locator;
	
	private final Lock lock = new ReentrantLock();

	@Override
	protected RedisNode doSelect(List<RedisNode> nodes,byte[] key) {
		
		if(locator == null) {
			lock.lock();
			try{
				if(locator == null) {
					locator = new ConsistentHashLocator(nodes);
				}
			}
			finally {
				lock.unlock();
			}
		}
		
		return locator.locateByKey(key);
	}

	
}
