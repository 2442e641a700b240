/*
 * Declares an int counter contract: read, overwrite, step by one, or add an amount.
 */
package com.pingan.pafa.redis.counter;

/**
 * 对Redis的计数器进行选装
 *
 */
public interface RedisInteger {
	public int get();
	
	public int set(int value);
	
	public int increment();
	
	public int decrement();
	
	public int add(int increment);
}
