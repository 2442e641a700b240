/*
 * Stores Pizza configuration in ZooKeeper through ZkClient, one persistent node per item under
 * root/group/key, with node data converted to and from text in the Pizza charset. init must run
 * first because it builds the client that every other method uses; shutdown closes that client and
 * sets the field to null. Reads and writes wrap any failure in PizzaException carrying the node
 * path. Change listeners are wrapped in PizzaZkDataListener objects and kept per path in a
 * concurrent map, so they can later be unsubscribed from ZkClient.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.PizzaManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <type:zookeeper>Zookeeper配置管理器.
 * 
 * <pre>
 * 地址: zookeeper://[user:password@]host1:port1,host2:port2[?sessionTimeout=30000&amp;connectionTimeout=10000]
 * 节点: &lt;root&gt;/&lt;group&gt;/&lt;key&gt;, 节点数据为按Pizza字符集编码的文本.
 * </pre>
 */
public class ZookeeperPizzaManager implements PizzaManager {

	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Used when the address has no sessionTimeout parameter; ZkClient takes milliseconds, so this
	 * is 30 seconds, and the connection default below is 10 seconds.
	 */
	private static final int DEFAULT_SESSION_TIMEOUT = 30000;

	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

	/**
	 * Null before init and after shutdown; every read, write and subscription goes through it.
	 */
	private ZkClient zkClient;

	/**
	 * Kept only for toString, after trimming in init.
	 */
	private String address;

	/** 各节点上已注册的监听 */
	private final ConcurrentMap<String, Set<PizzaZkDataListener>> listeners = new ConcurrentHashMap<String, Set<PizzaZkDataListener>>();

	@Override
	public void init(PURL url) {
		address = url.getAddress();
		// The address is trimmed as it is tested, so an address of only spaces is rejected like a
		// missing one.
		if (address == null || (address = address.trim()).length() == 0) {
			throw new IllegalArgumentException("pizza manager<" + url + "> zookeeper address requried.");
		}
		int sessionTimeout = url.getParameter("sessionTimeout", DEFAULT_SESSION_TIMEOUT);
		int connectionTimeout = url.getParameter("connectionTimeout", DEFAULT_CONNECTION_TIMEOUT);
		// With this serializer, readData hands back Strings and written values become bytes in the
		// Pizza charset.
		zkClient = new ZkClient(address, sessionTimeout, connectionTimeout, new StringZkSerializer(Pizza.getCharset()));
		// Digest authentication is added only when the URL has a user; a missing password becomes
		// empty, so a user u without a password authenticates as "u:".
		if (url.getUsername() != null) {
			String auth = url.getUsername() + ":" + (url.getPassword() == null ? "" : url.getPassword());
			zkClient.addAuthInfo("digest", auth.getBytes(Pizza.getCharset()));
		}
	}

	/**
	 * Group and key are joined as given; with a root of /cfg, group app and key db.properties give
	 * /cfg/app/db.properties.
	 */
	protected String toPath(String group, String key) {
		return Pizza.getRootPath() + "/" + group + "/" + key;
	}

	@Override
	public String get(String group, String key) {
		String path = toPath(group, key);
		try {
			// A missing node gives null.
			return zkClient.readData(path, true);
		} catch (Throwable t) {
			// Any failure, connection errors included, is rethrown as PizzaException naming the
			// path.
			throw new PizzaException("Failed to get config<" + path + "> from zookeeper error:\n ", t);
		}
	}

	@Override
	public boolean exists(String group, String key) {
		String path = toPath(group, key);
		try {
			return zkClient.exists(path);
		} catch (Throwable t) {
			throw new PizzaException("Failed to check config<" + path + "> from zookeeper error:\n ", t);
		}
	}

	@Override
	public void set(String group, String key, String value) {
		String path = toPath(group, key);
		try {
			try {
				// Writing first covers the usual case of an existing node; only ZkNoNodeException
				// leads to creating it.
				zkClient.writeData(path, value);
			} catch (ZkNoNodeException e) {
				// Creates the group node and any missing parents (the true flag), and an already
				// existing group is not an error.
				zkClient.createPersistent(Pizza.getRootPath() + "/" + group, true);
				// If another writer creates the node between the failed write and this create, the
				// value is written over it instead, so set always ends with the node holding
				// value.
				try {
					zkClient.createPersistent(path, value);
				} catch (ZkNodeExistsException e1) {
					zkClient.writeData(path, value);
				}
			}
		} catch (Throwable t) {
			throw new PizzaException("Failed to set config<" + path + "> to zookeeper error, value :\n " + value, t);
		}
	}

	@Override
	public boolean add(String group, String key, String value) {
		String path = toPath(group, key);
		try {
			// An existing node returns false without changing it.
			if (zkClient.exists(path)) {
				return false;
			}
			// The group node and its parents come first, since ZooKeeper cannot create a child
			// whose parent is missing.
			zkClient.createPersistent(Pizza.getRootPath() + "/" + group, true);
			try {
				zkClient.createPersistent(path, value);
			} catch (ZkNodeExistsException e) {
				// Another client created the node after the exists check; that still counts as not
				// added, and its data is left as is.
				return false;
			}
			return true;
		} catch (Throwable t) {
			throw new PizzaException("Failed to add config<" + path + "> to zookeeper error, value :\n " + value, t);
		}
	}

	@Override
	public boolean del(String group, String key) {
		String path = toPath(group, key);
		try {
			// ZkClient reports false here when there was no node to delete.
			return zkClient.delete(path);
		} catch (Throwable t) {
			throw new PizzaException("Failed to del config<" + path + "> from zookeeper error:\n ", t);
		}
	}

	/**
	 * Keys of the group containing likeKey (all keys when likeKey is empty), sorted by name; the
	 * window starts at beginIndex and holds at most maxRecords keys. Returns null when the group
	 * does not exist or beginIndex is past the end.
	 */
	@Override
	public List<String> searchKeys(String group, String likeKey, int beginIndex, int maxRecords) {
		String groupPath = Pizza.getRootPath() + "/" + group;
		List<String> children = null;
		try {
			// A missing group gives null, not an empty list.
			if (!zkClient.exists(groupPath)) {
				return null;
			}
			children = zkClient.getChildren(groupPath);
		} catch (Throwable t) {
			throw new PizzaException("Failed to search config<" + groupPath + "> from zookeeper error:\n ", t);
		}
		List<String> keys = new ArrayList<String>();
		for (String key : children) {
			// Matching is a plain, case-sensitive substring test; a null or empty likeKey keeps
			// every child.
			if (likeKey == null || likeKey.length() == 0 || key.contains(likeKey)) {
				keys.add(key);
			}
		}
		// ZooKeeper returns children in no fixed order, so sorting keeps the paging windows stable
		// from one call to the next.
		Collections.sort(keys);
		if (beginIndex >= keys.size()) {
			return null;
		}
		// Example: 5 matching keys, beginIndex 3 and maxRecords 10 give 13, which is clipped to 5,
		// so keys 3 and 4 are returned.
		int idx = beginIndex + maxRecords;
		if (idx > keys.size()) {
			idx = keys.size();
		}
		// Copied so the caller gets a standalone list rather than a view of the sorted list.
		return new ArrayList<String>(keys.subList(beginIndex, idx));
	}

	@Override
	public void setListener(String group, String key, ConfigChangedListener listener) {
		String path = toPath(group, key);
		// putIfAbsent settles a race between two callers for the same path: the loser takes the
		// set the winner stored, so each path maps to one set.
		Set<PizzaZkDataListener> set = listeners.get(path);
		if (set == null) {
			Set<PizzaZkDataListener> newSet = new CopyOnWriteArraySet<PizzaZkDataListener>();
			set = listeners.putIfAbsent(path, newSet);
			if (set == null) {
				set = newSet;
			}
		}
		// A new wrapper is made on each call; the three-argument removeListener builds another
		// wrapper and removes by equals, so finding this one depends on PizzaZkDataListener's
		// equality.
		PizzaZkDataListener zkListener = new PizzaZkDataListener(listener);
		set.add(zkListener);
		// The wrapper is stored before it is subscribed, so removeListener can find everything
		// that was subscribed.
		zkClient.subscribeDataChanges(path, zkListener);
	}

	@Override
	public boolean removeListener(String group, String key) {
		String path = toPath(group, key);
		// The whole set is taken out of the map first, so a later setListener on the same path
		// starts a new set.
		Set<PizzaZkDataListener> set = listeners.remove(path);
		// A path whose set is empty also gives false, even though it had an entry.
		if (set == null || set.isEmpty()) {
			return false;
		}
		for (PizzaZkDataListener zkListener : set) {
			// Each stored wrapper is unsubscribed, since ZkClient holds each one separately.
			zkClient.unsubscribeDataChanges(path, zkListener);
		}
		return true;
	}

	/**
	 * A null listener removes every listener of the node.
	 */
	@Override
	public boolean removeListener(String group, String key, ConfigChangedListener listener) {
		if (listener == null) {
			return removeListener(group, key);
		}
		String path = toPath(group, key);
		Set<PizzaZkDataListener> set = listeners.get(path);
		PizzaZkDataListener zkListener = new PizzaZkDataListener(listener);
		// False when the path has no set or the listener is not in it; a set emptied by this
		// removal stays in the map.
		if (set == null || !set.remove(zkListener)) {
			return false;
		}
		zkClient.unsubscribeDataChanges(path, zkListener);
		return true;
	}

	@Override
	public void shutdown() {
		// Only drops the stored wrappers; no unsubscribe calls are made here.
		listeners.clear();
		if (zkClient != null) {
			// The field is set to null before close, so a second shutdown finds null and does
			// nothing.
			ZkClient zkClient = this.zkClient;
			this.zkClient = null;
			zkClient.close();
		}
	}

	@Override
	public String toString() {
		return "zookeeper://" + address;
	}

	/**
	 * 节点数据与文本的转换
	 */
	private static class StringZkSerializer implements ZkSerializer {

		private final Charset charset;

		StringZkSerializer(Charset charset) {
			this.charset = charset;
		}

		/**
		 * Null stays null in both directions; any other value is stored as the bytes of its
		 * toString, so non-String values are flattened to text.
		 */
		public byte[] serialize(Object data) throws ZkMarshallingError {
			return data == null ? null : data.toString().getBytes(charset);
		}

		public Object deserialize(byte[] bytes) throws ZkMarshallingError {
			return bytes == null ? null : new String(bytes, charset);
		}
	}
}
