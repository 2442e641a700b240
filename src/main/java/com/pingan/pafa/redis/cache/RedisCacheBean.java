/*
 * Stores typed values in Redis under keys prefixed with a namespace. Each operation turns the
 * prefixed key into bytes with keySerialization, picks a node by sharding on the unprefixed key,
 * and runs the command through that node's command proxy, converting values with serialization.
 * afterPropertiesSet validates the wiring and fills in both serializations. keySerialization is
 * set only there or by its setter, so one of them must run before any operation.
 */
package com.pingan.pafa.redis.cache;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisNode;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;

import redis.clients.util.SafeEncoder;

public class RedisCacheBean<V> implements RedisCache<V>, InitializingBean {

    private Redis redis;
    private String namespace;
    private Serialization serialization;
    private Serialization keySerialization;
    private Class<V> valueClazz;

    public RedisCacheBean() {
    }

    public RedisCacheBean(String namespace, Redis redis,
                    Serialization serialization, Class<V> valueClazz) {
        this.redis = redis;
        this.namespace = namespace;
        this.serialization = serialization;
        this.valueClazz = valueClazz;

    }

    /**
     * Stores the trimmed namespace. Value serialization uses the explicit one first, then the
     * string serialization for String values, then the Redis default, and fails when none is
     * available.
     */
    public void afterPropertiesSet() {
        if (redis == null)
            throw new FatalBeanException("redis is null");
        if (namespace == null || (namespace = namespace.trim()).length() == 0)
            throw new FatalBeanException("namespace is null");
        if (valueClazz == null)
            throw new FatalBeanException("valueClazz is null");
        if (keySerialization == null)
            keySerialization = redis.getStringSerialization();
        if (serialization == null) {
            if (valueClazz.equals(String.class)) {
                serialization = redis.getStringSerialization();
            }
        }
        if (serialization == null) {
            serialization = redis.getDefSerialization();
        }
        if (serialization == null)
            throw new FatalBeanException("serialization is null");

    }

    protected byte[] keyToBytes(Object key) {
        if (key == null)
            throw new IllegalArgumentException("key is null.");
        // No separator is inserted, so namespace "user" with key "42" becomes "user42".
        return keySerialization.serialize(namespace + key);
    }

    protected byte[] valToBytes(Object value) {
        // A null value stays null instead of being serialized.
        if (value == null)
            return null;
        return serialization.serialize(value);
    }

    @SuppressWarnings("unchecked")
    protected V toVal(byte[] value) {
        // A missing key comes back as null bytes, which gives a null value.
        if (value == null)
            return null;
        return (V) serialization.deserialize(valueClazz, value);
    }

    @Override
    public boolean add(String key, V value, int expiresTime) {
        byte[] keyBytes = keyToBytes(key);
        // The node is chosen from the raw key while the stored key carries the namespace, so the
        // namespace does not affect which node holds an entry.
        RedisNode node = redis.shardingLocate(key);
        // Returns false without writing when the key already exists. The NX below still guards the
        // gap between this check and the write.
        if (node.getCommands().exists(keyBytes))
            return false;
        byte[] byteValue = valToBytes(value);
        // SET with NX writes only while the key is absent, so of two concurrent adds one wins. A
        // positive expiry is set with EX. Zero or a negative expiry stores the value without an
        // expiry, as add(key, value) does with -1.
        if (expiresTime > 0)
            return "OK".equals(node.getCommands().set(keyBytes, byteValue, SafeEncoder.encode("NX"), SafeEncoder.encode("EX"), expiresTime));
        else {
            return "OK".equals(node.getCommands().set(keyBytes, byteValue, SafeEncoder.encode("NX")));
        }
    }

    @Override
    public boolean add(String key, V value) {
        return add(key, value, -1);
    }

    @Override
    public boolean remove(String key) {
        byte[] keyBytes = keyToBytes(key);
        RedisNode node = redis.shardingLocate(key);
        // Expiring with 0 makes Redis delete the key; the result is true only when the key
        // existed.
        return node.getCommands().expire(keyBytes, 0) > 0;
    }

    @Override
    public V get(String key) {
        byte[] keyBytes = keyToBytes(key);
        RedisNode node = redis.shardingLocate(key);
        return toVal(node.getCommands().get(keyBytes));
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void set(String key, V value) {
        byte[] keyBytes = keyToBytes(key);
        RedisNode node = redis.shardingLocate(key);
        node.getCommands().set(keyBytes, valToBytes(value));
    }

    @Override
    public void set(String key, V value, int expiresTime) {
        byte[] keyBytes = keyToBytes(key);
        RedisNode node = redis.shardingLocate(key);
        // A non-positive expiry stores the value without one, and a plain SET also drops any
        // expiry the key had.
        if (expiresTime <= 0) {
            node.getCommands().set(keyBytes, valToBytes(value));
        } else {
            node.getCommands().setex(keyBytes, expiresTime, valToBytes(value));
        }
    }

    @Override
    public boolean expire(String key, int expiresTime) {
        byte[] keyBytes = keyToBytes(key);
        RedisNode node = redis.shardingLocate(key);
        // Returns true when Redis applied the expiry and false when the key does not exist.
        return node.getCommands().expire(keyBytes, expiresTime) > 0;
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

    public Class<V> getValueClazz() {
        return valueClazz;
    }

    public void setValueClazz(Class<V> valueClazz) {
        this.valueClazz = valueClazz;
    }

    public String toString() {
        return "RedisCache, namespace=<" + namespace + "> by Redis<" + redis
                        + ">";
    }

    public Serialization getKeySerialization() {
        return keySerialization;
    }

    public void setKeySerialization(Serialization keySerialization) {
        this.keySerialization = keySerialization;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
