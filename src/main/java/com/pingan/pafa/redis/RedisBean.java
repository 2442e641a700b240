/*
 * Holds a list of Redis nodes and routes keys to them through a pluggable sharding strategy. It
 * exposes a lazily built command proxy that sends each call to the node owning its key. Keys are
 * turned into bytes by a UTF-8 string serializer, which also serves as the value serializer unless
 * another is set. Factory methods build map, cache, queue and counter objects bound to this
 * instance, and destroy shuts down every node. setSharding must be called before any key lookup or
 * proxied command, since nothing else assigns the strategy.
 */
package com.pingan.pafa.redis;

import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.common.serialize.StringSerialization;
import com.pingan.pafa.redis.cache.RedisCache;
import com.pingan.pafa.redis.cache.RedisCacheBean;
import com.pingan.pafa.redis.counter.RedisInteger;
import com.pingan.pafa.redis.counter.RedisIntegerBean;
import com.pingan.pafa.redis.counter.RedisLong;
import com.pingan.pafa.redis.counter.RedisLongBean;
import com.pingan.pafa.redis.map.RedisMap;
import com.pingan.pafa.redis.map.RedisMapBean;
import com.pingan.pafa.redis.queue.RedisQueue;
import com.pingan.pafa.redis.queue.RedisQueueBean;
import com.pingan.pafa.redis.sharding.RedisSharding;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * redis实例对象.
 */
public class RedisBean implements Redis, DisposableBean {

    protected Log               logger = LogFactory.getLog(this.getClass());

    private List<RedisNode>     nodes;

    private RedisSharding       sharding;                                   // 分片策略

    /**
     * Guards lazy creation of the command proxy; getThreadLock hands out this same lock, so anyone
     * holding it also blocks that creation.
     */
    private final Lock          lock   = new ReentrantLock();

    /**
     * Created on the first getCommands call and cleared by destroy, so a later call builds a fresh
     * proxy.
     */
    private RedisCommands       commands;

    private Charset             charset;

    private Serialization       stringSerialization;

    private Serialization       defSerialization;

    public RedisBean(List<RedisNode> nodes){
        this.nodes = nodes;
        charset = Charset.forName("UTF-8");

        // The string serializer captures this charset once here; setCharset later changes only
        // what getDefCharset and getCharset return, not how keys are encoded.
        stringSerialization = new StringSerialization(charset);
        // Until setDefSerialization is called, values are serialized the same way as keys.
        defSerialization = stringSerialization;
    }

    /**
     * Double-checked creation: the outer test skips the lock once the proxy exists, and the inner
     * test stops a thread that waited on the lock from building a second proxy.
     */
    public RedisCommands getCommands() {
        if (commands == null) {
            lock.lock();
            try {
                if (commands == null) {
                    RedisCommandsInterceptor interceptor = new RedisCommandsInterceptor(this);
                    commands = ProxyFactory.getProxy(RedisCommands.class,
                        interceptor);
                }
            } finally {
                lock.unlock();
            }
        }

        return commands;
    }

    public List<RedisNode> getAllNodes() {
        return nodes;
    }

    public RedisNode shardingLocate(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key be null.");
        }
        // Encoding with the string serializer means a String key and its serialized bytes always
        // land on the same node.
        return shardingLocate(getStringSerialization().serialize(key));
    }

    public RedisNode getFirstNode() {
        // A null list and an empty list both give RedisException rather than a
        // NullPointerException or an index error.
        if (nodes == null || nodes.size() == 0) {
            throw new RedisException("not found any node.");
        }
        return nodes.get(0);
    }

    public <T> T accessFirstNode(RedisCallback<T> callback) {
        return getFirstNode().access(callback);
    }

    public RedisNode shardingLocate(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key be null.");
        }

        // Node choice is left wholly to the strategy, and its result is returned without any
        // check.
        RedisNode node = sharding.select(nodes, key);

        if (logger.isDebugEnabled()) {
            // The key is decoded back to text only when debug logging is on, so normal calls skip
            // that conversion.
            logger.debug("Sharding node=" + node + " for key="
                         + getStringSerialization().deserialize(String.class, key));
        }

        return node;
    }

    public void destroy() {

        if (nodes != null && nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
                RedisNode node = nodes.get(i);
                // Each node is shut down in its own try, so a node that throws, even with an
                // Error, does not stop the rest from being destroyed.
                try {
                    if (node != null) {
                        node.destroy();
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info("Destroy the redis  client success. registry: " + node);
                    }
                } catch (Throwable t) {
                    logger.error("Failured to destroy the redis  client. registry: " + node
                                 + ", cause: " + t.getMessage(), t);
                }
            }
        }
        commands = null;

    }

    public String toString() {
        return nodes + "";
    }

    public Charset getDefCharset() {
        return this.charset;
    }

    public Serialization getStringSerialization() {
        return this.stringSerialization;
    }

    public Serialization getDefSerialization() {
        return defSerialization;
    }

    /**
     * Affects only maps, caches and queues loaded afterwards, because the short overloads read the
     * default at call time.
     */
    public void setDefSerialization(Serialization defSerialization) {
        this.defSerialization = defSerialization;
    }

    public Lock getThreadLock() {
        return this.lock;
    }

    /**
     * Each load call builds and initializes a new bean; nothing is cached here, so two calls with
     * the same id return two distinct objects.
     */
    public <K, V> RedisMap<K, V> loadMap(String id, Class<K> keyClazz, Class<V> valueClazz) {
        RedisMapBean<K, V> bean = new RedisMapBean<K, V>(id, this, null, getDefSerialization(),
            keyClazz, valueClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    @Override
    public <V> RedisCache<V> loadCache(final String namespace, Class<V> valueClazz) {
        RedisCacheBean<V> bean = new RedisCacheBean<V>(namespace, this, getDefSerialization(),
            valueClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    public <E> RedisQueue<E> loadQueue(String queueId, Class<E> elementClazz) {
        RedisQueueBean<E> bean = new RedisQueueBean<E>(queueId, this, getDefSerialization(),
            elementClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    /**
     * The overloads taking a Serialization use it for values in place of the default one.
     */
    @Override
    public <V> RedisCache<V> loadCache(String namespace, Class<V> valueClazz,
                                       Serialization valueSerialization) {
        RedisCacheBean<V> bean = new RedisCacheBean<V>(namespace, this, valueSerialization,
            valueClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    @Override
    public <K, V> RedisMap<K, V> loadMap(String mapId, Class<K> keyClazz, Class<V> valueClazz,
                                         Serialization valueSerialization) {
        RedisMapBean<K, V> bean = new RedisMapBean<K, V>(mapId, this, null, valueSerialization,
            keyClazz, valueClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    @Override
    public <E> RedisQueue<E> loadQueue(String queueId, Class<E> elementClazz,
                                       Serialization valueSerialization) {
        RedisQueueBean<E> bean = new RedisQueueBean<E>(queueId, this, valueSerialization,
            elementClazz);
        bean.afterPropertiesSet();
        return bean;
    }

    @Override
    public RedisInteger loadIntegerCounter(String counterId) {
        RedisIntegerBean bean = new RedisIntegerBean(counterId, this);
        bean.afterPropertiesSet();
        return bean;
    }

    @Override
    public RedisLong loadLongCounter(String counterId) {
        RedisLongBean bean = new RedisLongBean(counterId, this);
        bean.afterPropertiesSet();
        return bean;
    }

    public RedisSharding getSharding() {
        return sharding;
    }

    /**
     * Required before shardingLocate or any proxied command, since shardingLocate calls the
     * strategy without a null check.
     */
    public void setSharding(RedisSharding sharding) {
        this.sharding = sharding;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }
}
