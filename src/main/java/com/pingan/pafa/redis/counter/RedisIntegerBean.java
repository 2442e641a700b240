/*
 * Binds an int counter to one Redis key. afterPropertiesSet trims and checks the id, encodes it
 * with the Redis string serializer and locates the shard that owns the key, caching its commands,
 * so it must run before any counter call. set stores the number as decimal text that get parses
 * back, while increment, decrement and add use the server's integer commands and narrow their long
 * replies to int.
 */
package com.pingan.pafa.redis.counter;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisCommands;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * 对int类型的Redis int操作的封装
 *
 */
public class RedisIntegerBean implements RedisInteger, InitializingBean{
	//操作Redis的接口
	private RedisCommands commands;
	//redis对象
	private Redis redis;
	//Int的ID
	private String id;
	//id的byte形式
	private byte[] bytesId;
	//序列化
	private Serialization serialization;
	
	public RedisIntegerBean() {
		super();
	}
	public RedisIntegerBean(String id, Redis redis) {
		super();
		this.id = id;
		this.redis = redis;
	}
	
	public void afterPropertiesSet(){
		if(id == null || (id=id.trim()).length() == 0)
			throw new FatalBeanException("id is null");
		if(this.redis == null) 
			throw new FatalBeanException("redis is null");
		// Overwrites any serializer given through setSerialization with the string one, which set
		// and get rely on for decimal text.
		this.serialization = redis.getStringSerialization();
		this.bytesId = this.serialization.serialize(id);
		this.commands = redis.shardingLocate(this.bytesId).getCommands();
	}
	
	/**
	 * 设置值
	 */
	@Override
	public int set(int value) {
		byte[] bytes = this.serialization.serialize(String.valueOf(value));
		this.commands.set(this.bytesId, bytes);
		return value;
	}
	
	/**
	 * 添加数
	 */
	@Override
	public int add(int value) {
		// intValue keeps the low 32 bits, so a server total of 2147483648 is returned as
		// -2147483648.
		return this.commands.incrBy(this.bytesId, value).intValue();
	}
	
	/**
	 * 减数
	 */
	@Override
	public int decrement() {
		return this.commands.decr(this.bytesId).intValue();
	}
	
	/**
	 * 得到int值
	 */
	@Override
	public int get() {
		byte[] bytes = this.commands.get(this.bytesId);
		if(bytes == null) //若为空，说明还没这个值
			return 0;
		// Integer.parseInt throws NumberFormatException when the stored text is not an int, such
		// as 2147483648.
		return Integer.parseInt((String)this.serialization.deserialize(String.class, bytes));
	}
	
	/**
	 * 值自添加
	 */
	@Override
	public int increment() {
		return this.commands.incr(this.bytesId).intValue();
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
