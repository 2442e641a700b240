/*
 * Binds a long counter to one Redis key. afterPropertiesSet trims and checks the id, encodes it
 * with the Redis string serializer and locates the owning shard, so it must run before any counter
 * call. set writes decimal text that get parses back, and increment, decrement and add return the
 * server's results unchanged.
 */
package com.pingan.pafa.redis.counter;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisCommands;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;

/**
 * 长整形的Redis累加接口
 */
public class RedisLongBean implements RedisLong, InitializingBean {
	//Redis的命令接口
	private RedisCommands commands;
	// redis对象
	private Redis redis;
	/** 对象ID **/
	private String id;
	/** 对象ID byte[] **/
	private byte[] bytesId;
	/** 默认序列化 **/
	private Serialization serialization;

	public RedisLongBean() {
	}

	public RedisLongBean(String id, Redis redis) {
		super();
		this.id = id;
		this.redis = redis;
	}

	/**
	 * 初始化方法
	 */
	public void afterPropertiesSet() {
		if (id == null || (id = id.trim()).length() == 0)
			throw new FatalBeanException("id is null");
		if (this.redis == null)
			throw new FatalBeanException("redis is null");
		// Any serializer set earlier through setSerialization is replaced here by the string one.
		this.serialization = redis.getStringSerialization();
		this.bytesId = this.serialization.serialize(id);
		this.commands = redis.shardingLocate(this.bytesId).getCommands();
	}

	/**
	 * 设置值
	 */
	@Override
	public long set(long value) {
		byte[] bytes = this.serialization.serialize(String.valueOf(value));
		this.commands.set(this.bytesId, bytes);
		return value;
	}

	/**
	 * 添加计值
	 */
	@Override
	public long add(long value) {
		// Returns the total after the server adds value; a negative value subtracts, so add(-3) on
		// 10 returns 7.
		return this.commands.incrBy(this.bytesId, value);
	}

	/**
	 * 递减
	 */
	@Override
	public long decrement() {
		return this.commands.decr(this.bytesId);
	}

	/**
	 * 获取计算值
	 */
	@Override
	public long get() {
		byte[] bytes = this.commands.get(this.bytesId);
		// A key that does not exist reads as 0, the same starting point the server uses for incr.
		if (bytes == null)
			return 0L;
		return Long.parseLong((String) this.serialization.deserialize(
				String.class, bytes));
	}

	/**
	 * 递增
	 */
	@Override
	public long increment() {
		return this.commands.incr(this.bytesId);
	}

	public RedisCommands getCommands() {
		return commands;
	}

	/**
	 * afterPropertiesSet relocates the shard and replaces commands set here, so a value set here
	 * only sticks when set after that call.
	 */
	public void setCommands(RedisCommands commands) {
		this.commands = commands;
	}

	public Redis getRedis() {
		return redis;
	}

	public void setRedis(Redis redis) {
		this.redis = redis;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Serialization getSerialization() {
		return serialization;
	}

	public void setSerialization(Serialization serialization) {
		this.serialization = serialization;
	}
}
