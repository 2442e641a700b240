/*
 * Presents one Redis hash, named by id, as a java.util.Map, where each entry is a hash field
 * holding a serialized key and a serialized value. afterPropertiesSet validates the settings,
 * locates the shard owning the hash and picks the serializers, and must run before any map call.
 * Reads and writes go straight to Redis with no local cache, so entrySet, keySet and values return
 * fresh snapshots that later changes do not update.
 */
package com.pingan.pafa.redis.map;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisCommands;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;

/**
 * Redis map的实现，注意，不支持null对，因为null在redis里面会被当作bulk null处理，这样就无法存储null了
 */
public class RedisMapBean<K, V> implements RedisMap<K, V>, Externalizable,
		InitializingBean {

	private Redis redis;
	private String id;
	private byte[] bytesId;
	private RedisCommands commands;
	/** 默认序列化 **/
	private Serialization serialization;
	/** key序列化 **/
	private Serialization keySerialization;
	/** key类型 **/
	private Class<K> keyClazz;
	/** value类型 **/
	private Class<V> valueClazz;

	/**
	 * 构造函数
	 */
	public RedisMapBean() {
		super();
	}

	/**
	 * 构造函数
	 * @param id map的key, 在同一个redis内具有唯一性
	 * @param redis redis对象
	 * @param keySerialization key序列处理
	 * @param serialization value序列处理
	 * @param keyClazz key映射的类
	 * @param valueClazz value映射的类
	 */
	public RedisMapBean(String id, Redis redis,
			Serialization keySerialization,
			Serialization serialization,
			Class<K> keyClazz, Class<V> valueClazz) {
		super();
		this.redis = redis;
		this.id = id;
		this.keySerialization = keySerialization;
		this.serialization = serialization;
		this.keyClazz = keyClazz;
		this.valueClazz = valueClazz;
	}

	/**
	 * Order matters: bytesId and commands need redis and the trimmed id, and the serializer
	 * fallbacks below need both classes known.
	 */
	public void afterPropertiesSet() {
		if (this.redis == null)
			throw new FatalBeanException("redis is null");
		if (this.id == null || (this.id = this.id.trim()).length() == 0)
			throw new FatalBeanException("id is null");
		// The hash name is always encoded with the string serializer, independent of the key and
		// value serializers.
		this.bytesId = redis.getStringSerialization().serialize(id);
		this.commands = redis.shardingLocate(this.bytesId).getCommands();
		if (this.keyClazz == null)
			throw new FatalBeanException("keyClazz is null");
		if (this.valueClazz == null)
			throw new FatalBeanException("valueClazz is null");

		// Value serializer: an explicit one wins, then the string serializer for String values,
		// then the Redis default; with none available, setup fails.
		if (this.valueClazz.equals(String.class) && this.serialization == null)
			this.serialization = this.redis.getStringSerialization();
		if (this.serialization == null)
			this.serialization = this.redis.getDefSerialization();
		if (this.serialization == null)
			throw new FatalBeanException("serialization is null");

		// Key serializer: an explicit one wins, then the string serializer for String keys, then
		// whatever the value serializer became; for example Long keys with String values and
		// nothing set use the string serializer for both.
		if (this.keyClazz.equals(String.class) && this.keySerialization == null)
			this.keySerialization = this.redis.getStringSerialization();
		if (this.keySerialization == null)
			this.keySerialization = this.serialization;
	}

	/**
	 * Null keys are refused here, so containsKey, get, put and remove throw
	 * IllegalArgumentException on null.
	 */
	protected byte[] keyToBytes(Object key) {
		if (key == null)
			throw new IllegalArgumentException("key is null.");
		return this.keySerialization.serialize(key);
	}

	@SuppressWarnings("unchecked")
	protected byte[] valToBytes(Object value) {
		if (value == null)
			return null;
		return this.serialization.serialize(value);
	}

	/**
	 * Null bytes come from a missing field, so get returns null for an absent key.
	 */
	protected V toVal(byte[] value) {
		if (value == null)
			return null;
		return (V) this.serialization.deserialize(valueClazz, value);
	}

	protected K toKey(byte[] key) {
		if (key == null)
			throw new IllegalArgumentException("key bytes is null.");
		return (K) this.keySerialization.deserialize(keyClazz, key);
	}

	@Override
	public void clear() {
		// Drops the whole hash in one command through destroy rather than field by field.
		destroy();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.commands.hexists(this.bytesId, this.keyToBytes(key));
	}

	@Override
	public boolean containsValue(Object value) {
		// Loads every value of the hash and compares with equals after deserializing, so the cost
		// grows with map size.
		Collection<V> values = values();
		return values != null && values.contains(value);
	}

	/**
	 * Holds raw bytes and deserializes on each getKey or getValue call; setValue writes through to
	 * Redis via put.
	 */
	private class InnerEntry implements Entry<K, V> {
		private byte[] key;
		private byte[] value;

		public InnerEntry(byte[] key, byte[] value) {
			super();
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return toKey(this.key);
		}

		@Override
		public V getValue() {
			return toVal(this.value);
		}

		@Override
		public V setValue(V value) {
			return put(getKey(), value);
		}
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// One hgetAll snapshot; the entries keep the bytes read at this moment.
		Map<byte[], byte[]> datas = this.commands.hgetAll(this.bytesId);
		// A missing or empty hash yields an empty set. keySet and values behave the same way.
		if (datas == null || datas.size() == 0)
			return new HashSet<Entry<K, V>>(0);
		Set<Entry<byte[], byte[]>> dataEntries = datas.entrySet();
		Set<Entry<K, V>> entries = new HashSet<Entry<K, V>>(dataEntries.size());
		for (Entry<byte[], byte[]> e : dataEntries) {
			entries.add(new InnerEntry(e.getKey(), e.getValue()));
		}
		return entries;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Java serialization of this object is refused in both directions.
		throw new UnsupportedOperationException(
				"Redis map not supported Serialize.");
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException(
				"Redis map not supported Serialize.");
	}

	@Override
	public V get(Object key) {
		byte[] bytes = this.commands.hget(this.bytesId, this.keyToBytes(key));
		return toVal(bytes);
	}

	@Override
	public int size() {
		// hlen counts fields; a null reply counts as 0.
		Long v = this.commands.hlen(this.bytesId);
		return v == null ? 0 : v.intValue();
	}

	@Override
	public boolean isEmpty() {
		return size() <= 0;
	}

	@Override
	public Set<K> keySet() {
		Set<byte[]> keys = this.commands.hkeys(this.bytesId);
		if (keys == null || keys.size() == 0)
			return new HashSet<K>(0);
		Set<K> newset = new HashSet<K>(keys.size());
		for (byte[] key : keys) {
			newset.add(toKey(key));
		}
		return newset;
	}

	@Override
	public V put(K key, V value) {
		byte[] _key = this.keyToBytes(key);
		// The previous value is read before the write so that it can be returned.
		V previous = toVal(this.commands.hget(this.bytesId, _key));
		this.commands.hset(this.bytesId, _key,
				this.valToBytes(value));
		return previous;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Writes one entry at a time, each costing two Redis calls, with no atomicity across
		// entries.
		Set<? extends K> set = map.keySet();
		for (K key : set)
			put(key, map.get(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		byte[] _key = this.keyToBytes(key);
		// The value is read first because hdel only reports a count; it is returned only when the
		// delete actually removed a field.
		byte[] valueBytes = this.commands.hget(this.bytesId, _key);
		if (valueBytes == null)
			return null;
		Long r = this.commands.hdel(this.bytesId,
				new byte[][] { _key });
		return r == null || r <= 0 ? null : toVal(valueBytes);
	}

	@Override
	public Collection<V> values() {
		// Duplicate values are kept since the result is a list, in the order Redis returns them.
		Collection<byte[]> values = this.commands.hvals(this.bytesId);
		if (values == null || values.size() == 0)
			return new ArrayList<V>(0);
		List<V> arr = new ArrayList<V>(values.size());
		for (byte[] bytes : values)
			arr.add(toVal(bytes));
		return arr;
	}

	@Override
	public boolean setExpiredTime(int expireTime) {
		// Stores the expiry seconds as a field named _expired_time inside the hash itself, so that
		// field counts in size and appears in keySet and values.
		this.commands.hset(this.bytesId, this.keyToBytes("_expired_time"),
				this.valToBytes(expireTime));
		// True only when Redis reports the expiry was applied, which needs the hash to exist.
		Long r = this.commands.expire(this.bytesId, expireTime);
		return r != null && r > 0;
	}

	@Override
	public boolean exists() {
		return this.commands.exists(this.bytesId);
	}

	@Override
	public boolean destroy() {
		// Redis deletes a key at once on expire 0; the result is true only when the hash existed.
		Long r = commands.expire(this.bytesId, 0);
		return r != null && r > 0;
	}

	@Override
	public String getId() {
		return id;
	}

	public Redis getRedis() {
		return redis;
	}

	public void setRedis(Redis redis) {
		this.redis = redis;
	}

	public Serialization getSerialization() {
		return serialization;
	}

	public void setSerialization(Serialization serialization) {
		this.serialization = serialization;
	}

	public Class<K> getKeyClazz() {
		return keyClazz;
	}

	public void setKeyClazz(Class<K> keyClazz) {
		this.keyClazz = keyClazz;
	}

	public Class<V> getValueClazz() {
		return valueClazz;
	}

	public void setValueClazz(Class<V> valueClazz) {
		this.valueClazz = valueClazz;
	}

	public Serialization getKeySerialization() {
		return keySerialization;
	}

	public void setKeySerialization(Serialization keySerialization) {
		this.keySerialization = keySerialization;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String toString(){
		return "RedisMap<"+this.id+"> by Redis Node<"+commands+">";
	}
}
