/*
 * Starts three password-protected, cluster-enabled Redis servers and joins them with redis-cli
 * into one cluster with no replicas. Setup then waits until every node reports cluster_state:ok.
 * The tests build a JedisCluster through RedisClusterFactoryBean from a config URL and check its
 * config errors.
 */
package com.pingan.pafa.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.exceptions.JedisDataException;

/** A three-node cluster on 18711-18713 with the password testpw. */
public class RedisClusterTest {

	private static final RedisServers servers = new RedisServers();

	@BeforeClass
	public static void start() throws Exception {
		Jedis[] nodes = new Jedis[3];
		for (int i = 0; i < 3; i++)
			nodes[i] = servers.start(18711 + i, "--cluster-enabled", "yes", "--cluster-config-file",
					"nodes-" + (18711 + i) + ".conf", "--requirepass", "testpw");
		// --cluster-yes accepts the proposed slot layout without a prompt, and a non-zero exit
		// fails the setup.
		assertEquals(0, new ProcessBuilder("redis-cli", "-a", "testpw", "--no-auth-warning", "--cluster", "create",
				"127.0.0.1:18711", "127.0.0.1:18712", "127.0.0.1:18713", "--cluster-replicas", "0", "--cluster-yes")
				.inheritIO().start().waitFor());
		for (Jedis node : nodes) {
			node.auth("testpw");
			// Each node gets up to 100 checks, 100 ms apart.
			for (int i = 0; !node.clusterInfo().contains("cluster_state:ok"); i++) {
				assertTrue("cluster_state:ok", i < 100);
				Thread.sleep(100);
			}
			node.close();
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	@Test
	public void clusterFromConfigUrl() throws Exception {
		RedisClusterFactoryBean fb = new RedisClusterFactoryBean();
		// The password sits after the colon with an empty user part, and only two of the three
		// nodes are listed as seeds.
		fb.setConfigUrl("redis://:testpw@127.0.0.1:18711,127.0.0.1:18712?timeout=3000");
		fb.afterPropertiesSet();
		JedisCluster cluster = fb.getObject();
		for (int i = 0; i < 30; i++)
			cluster.set("test:c" + i, "v" + i);
		for (int i = 0; i < 30; i++)
			assertEquals("v" + i, cluster.get("test:c" + i));
		// Three nodes come back although two were given, because the third is found from the
		// cluster itself.
		assertEquals(3, cluster.getClusterNodes().size());
		fb.destroy();
		// the node pools are closed
		assertTrue(cluster.getClusterNodes().isEmpty());
	}

	@Test
	public void configErrors() throws Exception {
		try {
			// With no config URL and no servers, setup fails fast with IllegalArgumentException.
			new RedisClusterFactoryBean().afterPropertiesSet();
			fail();
		} catch (IllegalArgumentException ex) {
			assertEquals("property<servers> requried.", ex.getMessage());
		}
		RedisClusterFactoryBean fb = new RedisClusterFactoryBean();
		fb.setConfigUrl("redis://127.0.0.1");
		try {
			fb.afterPropertiesSet();
			fail();
		} catch (JedisDataException ex) {
			// an address without a port reaches the (non-cluster) server on 6379
			assertTrue(ex.getMessage(), ex.getMessage().contains("cluster support disabled"));
		}
	}
}
