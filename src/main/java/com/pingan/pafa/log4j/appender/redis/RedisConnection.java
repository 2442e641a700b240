/*
 * Writes log objects by pushing each unwrapped RedisMapObject onto the RedisQueue given at
 * construction; creating objects and lists needs no Redis access. close does nothing and isClosed
 * always returns false, so a connection never reports itself closed.
 */
package com.pingan.pafa.log4j.appender.redis;

import com.pingan.pafa.log4j.appender.NoSqlConnection;
import com.pingan.pafa.log4j.appender.NoSqlObject;
import com.pingan.pafa.redis.queue.RedisQueue;

import org.apache.logging.log4j.core.appender.AppenderLoggingException;

public final class RedisConnection implements
		NoSqlConnection<RedisMapObject, RedisMapObject> {

	private final String queueName;
	private final RedisQueue<RedisMapObject> redisQueue;

	public RedisConnection(RedisQueue<RedisMapObject> redisQueue,
			String queueName) {
		this.redisQueue = redisQueue;
		this.queueName = queueName;
	}

	@Override
	public RedisMapObject createObject() {
		return new RedisMapObject();
	}

	@Override
	public RedisMapObject[] createList(int length) {
		return new RedisMapObject[length];
	}

	@Override
	public void insertObject(NoSqlObject<RedisMapObject> object) {
		try {
			// The unwrapped map is pushed as is; no copy or conversion happens here.
			redisQueue.push(object.unwrap());
		} catch (final RuntimeException e) {
			throw new AppenderLoggingException(
					"Failed to write log event to Redis queue:" + queueName
							+ " to error: " + e.getMessage(), e);
		}
	}

	public void close() {
	}

	@Override
	public boolean isClosed() {
		return false;
	}
}
