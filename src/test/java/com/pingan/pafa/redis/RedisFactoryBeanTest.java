/*
 * Builds RedisBean objects through RedisFactoryBean from its four config sources, against two
 * local servers. The tests check sharding, which source wins, serialization and config errors.
 * build fills every source it is given, always sets the URL, null included, and takes the product
 * straight from getObject.
 */
package com.pingan.pafa.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.redis.cache.RedisCache;
import com.pingan.pafa.redis.sharding.CRCModularRedisSharding;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.FatalBeanException;
import org.springframework.core.io.ByteArrayResource;

/** RedisFactoryBean on two servers (18701, 18702) that require the password testpw. */
public class RedisFactoryBeanTest {

	private static final String NODES = "127.0.0.1:18701,127.0.0.1:18702";
	private static final RedisServers servers = new RedisServers();

	@BeforeClass
	public static void start() throws Exception {
		// the default password provider reads testuser's password from this file
		System.setProperty("cyberArk.enable", "true");
		System.setProperty("cyberArk.credFilePath", "src/test/resources/com/pingan/pafa/redis/redis-cred.properties");
		System.setProperty("cyberArk.safe", "test");
		System.setProperty("cyberArk.folder", "test");
		servers.start(18701, "--requirepass", "testpw");
		servers.start(18702, "--requirepass", "testpw");
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	/**
	 * A null argument leaves that source unset, except the URL, which is set even when null.
	 */
	private static RedisBean build(RedisConfigDTO configure, String props, String resource, String url) throws Exception {
		RedisFactoryBean fb = new RedisFactoryBean();
		fb.setConfigure(configure);
		if (props != null)
			fb.setProperties(Pafa5ConfigUtils.toProperties(props));
		if (resource != null)
			fb.setConfigureResource(new ByteArrayResource(resource.getBytes()));
		fb.setConfigureURL(url);
		return (RedisBean) fb.getObject();
	}

	@Test
	public void shardingsSpreadKeysOverBothNodes() throws Exception {
		// modular with the URL password, crcmodular with the password key, consistentHash with user only
		for (RedisBean redis : new RedisBean[] { build(null, null, null, "redis://:testpw@" + NODES),
				build(null, "servers=" + NODES + "\npassword=testpw\nsharding=crcmodular", null, null),
				build(null, null, "servers=" + NODES + "\nuser=testuser\nsharding=consistentHash", null) }) {
			// counts tallies keys per node index; with 40 keys, each sharding must use both nodes.
			int[] counts = new int[2];
			for (int i = 0; i < 40; i++) {
				byte[] key = ("k" + i).getBytes();
				redis.getCommands().set(key, key);
				// indexOf maps the node the sharding picks to 0 or 1; the key must exist on that
				// node and not on the other one.
				int n = redis.getAllNodes().indexOf(redis.shardingLocate(key));
				counts[n]++;
				assertTrue(redis.getAllNodes().get(n).getCommands().exists(key));
				assertFalse(redis.getAllNodes().get(1 - n).getCommands().exists(key));
				redis.getCommands().del(key);
			}
			assertTrue(counts[0] > 0 && counts[1] > 0);
		}
	}

	@Test
	public void priorityAndSerializations() throws Exception {
		RedisConfigDTO configure = new RedisConfigDTO();
		configure.setServers("127.0.0.1:1");
		configure.setPassword("testpw");
		configure.setDefSerialization("java");
		// configureURL > configureResource > properties > configure
		RedisBean redis = build(configure, "servers=127.0.0.1:2\nsharding=crcmodular\ndefSerialization=json",
				"defSerialization=string", "redis://" + NODES);
		// The servers come from the URL, overriding the other addresses named by the lower
		// sources.
		assertEquals("[127.0.0.1:18701, 127.0.0.1:18702]", redis.toString());
		// The URL names no sharding, so crcmodular comes from the properties.
		assertTrue(redis.getSharding() instanceof CRCModularRedisSharding);
		// defSerialization=string from the resource beats json from the properties and java from
		// configure, so the default is the string serialization.
		assertSame(redis.getStringSerialization(), redis.getDefSerialization());
		// This works only because testpw from configure, the lowest source, still applies when no
		// higher source sets a password.
		redis.getCommands().set("test:p".getBytes(), "v".getBytes());

		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("x", 1);
		for (String type : new String[] { "json", "java" }) {
			redis = build(null, null, null, "redis://:testpw@127.0.0.1:18701?defSerialization=" + type);
			RedisCache<HashMap> cache = redis.loadCache("test:c:", HashMap.class);
			cache.set(type, value);
			byte[] raw = redis.getCommands().get(("test:c:" + type).getBytes());
			// json stores the text {"x":1}, while java stores a Java serialization stream, which
			// opens with the bytes 0xAC 0xED.
			assertTrue(type.equals("json") ? new String(raw).equals("{\"x\":1}") : raw[0] == (byte) 0xAC && raw[1] == (byte) 0xED);
			assertEquals(value, cache.get(type));
		}
	}

	@Test
	public void configErrors() throws Exception {
		for (String[] c : new String[][] { { "", "property<servers> requried." },
				{ "servers=127.0.0.1:18701\ndefSerialization=yaml", "yaml" } }) {
			try {
				build(null, c[0], null, null);
				fail(c[0]);
			} catch (FatalBeanException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().startsWith("Redis config error:" + c[1]));
			}
		}
	}
}
