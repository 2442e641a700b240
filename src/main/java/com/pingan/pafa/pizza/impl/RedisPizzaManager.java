/*
 * Stores configuration values in Redis under keys built as root path, group and key joined by
 * slashes, and tells registered listeners when they change. Each write (add, set, del) uses a
 * pooled connection and publishes on a channel named after the key, with the operation name as the
 * message. A daemon Notifier thread pattern-subscribes to every channel under the root path and
 * hands messages to NotifySub. NotifySub finds the listeners for that key, re-reads the value, and
 * calls each listener. init must run first because it builds the pool and starts the subscriber.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.PizzaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Protocol;

public class RedisPizzaManager implements PizzaManager {

	protected Log logger = LogFactory.getLog(getClass());

	private static final int DEFAULT_REDIS_PORT = 6379;

	private JedisPool jedisPool;
	private Notifier notifier;
	/**
	 * Maps each full key path to its listeners; copy-on-write lists let the subscriber thread
	 * iterate while other threads add or remove listeners.
	 */
	private final ConcurrentMap<String, CopyOnWriteArrayList<ConfigChangedListener>> listeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<ConfigChangedListener>>();

	@Override
	public void init(PURL url) {

		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMinIdle(url.getParameter("minIdle", 3));
		config.setMaxIdle(url.getParameter("maxIdle", 5));
		config.setMaxWaitMillis(url.getParameter("maxWait", 10000));
		config.setMaxTotal(url.getParameter("maxActive", 10));
		config.setTestOnBorrow(url.getParameter("testOnBorrow", false));
		config.setTestOnReturn(url.getParameter("testOnReturn", false));
		config.setTestWhileIdle(url.getParameter("testWhileIdle", true));
		// Without URL parameters, eviction runs every 120000 ms and idle connections become
		// evictable after 300000 ms.
		config.setTimeBetweenEvictionRunsMillis(url.getParameter("timeBetweenEvictionRunsMillis", 2 * 60 * 1000L));
		config.setMinEvictableIdleTimeMillis(url.getParameter("minEvictableIdleTimeMillis", 5 * 60 * 1000L));
		config.setNumTestsPerEvictionRun(url.getParameter("numTestsPerEvictionRun", -1));

		int timeout = url.getParameter("timeout", Protocol.DEFAULT_TIMEOUT);
		String password = url.getParameter("password");

		String host = url.getHost();
		// The host is trimmed in place, so a whitespace-only host is rejected and surrounding
		// spaces never reach the pool.
		if (host == null || (host = host.trim()).length() == 0) {
			throw new IllegalArgumentException("pizza manager<" + url + "> redis host requried.");
		}
		int port = url.getPort();
		// A URL with no usable port (zero or negative) falls back to 6379.
		if (port < 1) {
			port = DEFAULT_REDIS_PORT;
		}
		this.jedisPool = new JedisPool(config, host, port, timeout, password);
		// The subscriber starts only after the pool exists, because its run loop borrows a
		// connection from it.
		this.notifier = new Notifier();
		this.notifier.start();
	}

	@Override
	public boolean add(String group, String key, String value) {

		String path = Pizza.getRootPath() + "/" + group + "/" + key;

		try {
			Jedis jedis = jedisPool.getResource();
			try {
				// When the key already exists, nothing is written or published and false is
				// returned; any Redis or pool failure surfaces as PizzaException.
				if (jedis.exists(path)) {
					return false;
				}
				jedis.set(path, value);
				jedis.publish(path, "add");
			} finally {
				jedis.close();
			}
			return true;
		} catch (Throwable t) {
			throw new PizzaException("Failed to set config<" + path + "> to redis error, value :\n " + value, t);
		}
	}

	@Override
	public void setListener(String group, String key, ConfigChangedListener listener) {
		String path = Pizza.getRootPath() + "/" + group + "/" + key;
		// Every listener registered for a path is called on its changes.
		CopyOnWriteArrayList<ConfigChangedListener> list = new CopyOnWriteArrayList<ConfigChangedListener>();
		CopyOnWriteArrayList<ConfigChangedListener> old = this.listeners.putIfAbsent(path, list);
		// The same listener registered again is kept once.
		(old == null ? list : old).addIfAbsent(listener);
	}

	@Override
	public boolean removeListener(String group, String key) {

		// A null listener makes the three-argument form drop the whole entry for the path.
		return removeListener(group, key, null);
	}

	@Override
	public boolean removeListener(String group, String key, ConfigChangedListener listener) {

		String path = Pizza.getRootPath() + "/" + group + "/" + key;
		List<ConfigChangedListener> list = listeners.get(path);
		// With a listener given, only that one is removed; null removes all registered for the path.
		if (listener != null) {
			return list != null && list.remove(listener);
		} else {
			return listeners.remove(path) != null;
		}
	}

	@Override
	public boolean del(String group, String key) {
		String path = Pizza.getRootPath() + "/" + group + "/" + key;
		try {
			Jedis jedis = jedisPool.getResource();
			try {
				// Zero deleted keys means the key was absent, so nothing is published and false is
				// returned.
				long deletedCount = jedis.del(path);
				if (deletedCount <= 0) {
					return false;
				}
				jedis.publish(path, "del");
				return true;
			} finally {
				jedis.close();
			}
		} catch (Throwable t) {
			throw new PizzaException("Failed to del config<" + path + "> to redis error:\n ", t);
		}
	}

	@Override
	public String get(String group, String key) {
		String path = Pizza.getRootPath() + "/" + group + "/" + key;
		try {
			Jedis jedis = jedisPool.getResource();
			try {
				return jedis.get(path);
			} finally {
				jedis.close();
			}
		} catch (Throwable t) {
			throw new PizzaException("Failed to get config<" + path + "> to redis error:\n ", t);
		}
	}

	@Override
	public boolean exists(String group, String key) {

		String path = Pizza.getRootPath() + "/" + group + "/" + key;

		try {
			Jedis jedis = jedisPool.getResource();
			try {
				Boolean value = jedis.exists(path);
				return value != null & value.booleanValue();
			} finally {
				jedis.close();
			}
		} catch (Throwable t) {
			throw new PizzaException("Failed to get config<" + path + "> to redis error:\n ", t);
		}
	}

	@Override
	public List<String> searchKeys(String group, String likeKey, int beginIndex, int maxRecords) {
		Jedis jedis = jedisPool.getResource();
		// len is the prefix length used below to strip root and group from each match; with root
		// "/p" and group "g", len is "/p/g/".length() = 5.
		int len = (Pizza.getRootPath() + "/" + group + "/").length();
		// likeKey is wrapped in wildcards, so any key under the group containing it matches.
		String path = Pizza.getRootPath() + "/" + group + "/*" + likeKey + "*";
		Set<String> set = null;
		try {
			set = jedis.keys(path);
		} finally {
			jedis.close();
		}
		if (set == null) {
			return null;
		}
		List<String> keys = new ArrayList<String>();

		for (String key : set) {
			keys.add(key);
		}
		// A start index at or past the match count yields null, not an empty list.
		if (beginIndex >= keys.size())
			return null;

		// With 7 matches, beginIndex 5 and maxRecords 10, idx is 15, clamped to 7, so entries 5
		// and 6 are returned.
		int idx = beginIndex + maxRecords;
		if (idx > keys.size())
			idx = keys.size();

		List<String> list = new ArrayList<String>();
		for (int i = beginIndex; i < idx; i++) {
			String key = keys.get(i);
			list.add(key.substring(len));
		}

		return list;
	}

	@Override
	public void set(String group, String key, String value) {
		String path = Pizza.getRootPath() + "/" + group + "/" + key;
		try {
			Jedis jedis = jedisPool.getResource();
			try {
				// set overwrites unconditionally and always publishes "set", even when the value
				// is unchanged.
				jedis.set(path, value);
				jedis.publish(path, "set");
			} finally {
				jedis.close();
			}
		} catch (Throwable t) {
			throw new PizzaException("Failed to set config<" + path + "> to redis error, value :\n " + value, t);
		}
	}

	@Override
	public void shutdown() {
		// Each field is nulled before it is shut down, so a second shutdown call skips it; the
		// subscriber stops before the pool is destroyed.
		if (notifier != null) {
			Notifier notifier = this.notifier;
			this.notifier = null;
			notifier.shutdown();
		}
		if (listeners != null && listeners.size() > 0) {
			listeners.clear();
		}
		if (jedisPool != null) {
			JedisPool jedisPool = this.jedisPool;
			this.jedisPool = null;
			jedisPool.destroy();
		}
	}

	private class NotifySub extends JedisPubSub {

		public NotifySub() {

		}

		@Override
		public void onMessage(String key, String msg) {
			// Plain messages are routed through the pattern handler with a null pattern, so both
			// kinds are handled alike.
			onPMessage(null, key, msg);
		}

		@Override
		public void onPMessage(String pattern, String key, String command) {
			try {
				// The channel name is the key path itself, because writers publish on the path.
				List<ConfigChangedListener> list = listeners.get(key);
				if (list != null && !list.isEmpty()) {
					String value = null;
					// After "del" the key is gone, so listeners receive null without a read;
					// otherwise the value is read at delivery time and reflects the latest state,
					// not necessarily the write that triggered the message.
					if (!"del".equals(command)) {
						Jedis jedis = jedisPool.getResource();
						try {
							value = jedis.get(key);
						} finally {
							jedis.close();
						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("Config<" + key + "> value changed :\n" + value + "");
					}
					for (ConfigChangedListener listener : list) {
						listener.handleConfigChange(value);
					}
				}
			} catch (Throwable t) {
				// Failures while reading or inside a listener are logged here so the subscription
				// keeps running; a throwing listener ends delivery of that message to the
				// listeners after it.
				logger.error(t.getMessage(), t);
			}
		}

		public void onSubscribe(String channel, int subscribedChannels) {
		}

		public void onUnsubscribe(String channel, int subscribedChannels) {
		}

		public void onPSubscribe(String pattern, int subscribedChannels) {
		}

		public void onPUnsubscribe(String pattern, int subscribedChannels) {
		}
	}

	private class Notifier extends Thread {

		private volatile Jedis jedis;

		private volatile boolean running = true;

		public Notifier() {
			super.setDaemon(true);
			super.setName("t_pizza_redis_mgr_subscribe");
		}

		public void run() {
			// psubscribe blocks until the subscription ends; a normal return breaks the loop,
			// while an exception is logged and retried after 500 ms as long as running is true.
			while (running) {
				try {
					jedis = jedisPool.getResource();
					try {
						jedis.psubscribe(new NotifySub(), Pizza.getRootPath() + "/*");
						break;
					} finally {
						// The connection is handed back as broken on every exit from psubscribe,
						// so the pool discards it instead of reusing it.
						jedisPool.returnBrokenResource(jedis);
					}
				} catch (Throwable t) {
					logger.warn("Failed to subscribe service from redis c , cause: " + t.getMessage());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		public void shutdown() {
			try {
				// running is cleared before disconnecting so the retry loop exits once psubscribe
				// fails on the closed socket.
				running = false;
				if (jedis.isConnected()) {
					jedis.disconnect();
				}
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

}
