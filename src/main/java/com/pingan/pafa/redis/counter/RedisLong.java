/*
 * Declares a long counter contract: read, overwrite, step by one, or add an amount.
 */
package com.pingan.pafa.redis.counter;

/**
 * 对Redis的计数器（长整形）进行封装
 *
 */
public interface RedisLong {
	public long get();
	
	public long set(long value);
	
	public long increment();
	
	public long decrement();
	
	public long add(long increment);
}
