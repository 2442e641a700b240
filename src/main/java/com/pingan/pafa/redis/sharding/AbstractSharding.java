/*
 * Node selection template: select returns null for a null or empty list and the only node of a
 * one-element list. It calls doSelect only for two or more nodes and throws if doSelect yields
 * null.
 */
package com.pingan.pafa.redis.sharding;

import com.pingan.pafa.redis.RedisException;
import com.pingan.pafa.redis.RedisNode;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSharding implements RedisSharding {

	protected Log logger = LogFactory.getLog(getClass());

	public RedisNode select(List<RedisNode> nodes,byte[] key){
		if(nodes == null || nodes.size() == 0)return null;
		if(nodes.size() == 1) return nodes.get(0);
		RedisNode node = doSelect(nodes,key);
		if(node == null)  throw new RedisException("Sharding error,not found node by nodes:"+nodes);
		return node;
	}

	protected abstract RedisNode doSelect(List<RedisNode> nodes,byte[] key);
}
