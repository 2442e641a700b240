/*
 * Integration tests that load the Redis beans from redis.spring.xml and check each object two
 * ways: by its return values, and by the raw key state (TTL, existence) read through
 * redis.getCommands(). The context and Redis handle are static, built once in start and closed in
 * stop, so all tests share one setup while each works on its own test: key. stop deletes those
 * keys so that a rerun starts from empty keys. The queue test depends on Listener being the
 * queue's consumer, and the log test reads back the entries a Log4j2 appender pushed to test:log.
 */
package com.pingan.pafa.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pingan.pafa.log4j.appender.redis.RedisMapObject;
import com.pingan.pafa.pizza.log4j.Log4j2Utils;
import com.pingan.pafa.redis.cache.RedisCache;
import com.pingan.pafa.redis.counter.RedisInteger;
import com.pingan.pafa.redis.lock.RedisLock;
import com.pingan.pafa.redis.lock.RedisLockFactory;
import com.pingan.pafa.redis.map.RedisMap;
import com.pingan.pafa.redis.map.RedisMapFactory;
import com.pingan.pafa.redis.queue.ConsumeListener;
import com.pingan.pafa.redis.queue.RedisQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/** The beans of redis.spring.xml and the log appender on 127.0.0.1:6379 (keys test:*). */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RedisObjectsTest {

	// Static because the test never creates Listener itself and JUnit makes a new test instance
	// per method. The queue test can only pass if the queue's consumer hands messages to Listener,
	// since nothing else adds to this queue.
	static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public static class Listener implements ConsumeListener<String> {
		public void onReceiveMessages(String msg) {
			received.add(msg);
		}
	}

	private static ClassPathXmlApplicationContext ctx;
	private static Redis redis;

	@BeforeClass
	public static void start() {
		ctx = new ClassPathXmlApplicationContext("com/pingan/pafa/redis/redis.spring.xml");
		redis = ctx.getBean("redis", Redis.class);
	}

	@AfterClass
	public static void stop() {
		// Every key a test writes must be listed here; for example, a leftover test:lock:lock with
		// its 30-second expiry would make the next run's first tryLock fail. The deletes run
		// before ctx.close because redis comes from the context.
		for (String key : new String[] { "test:lock:lock", "test:lock:expiring", "test:int", "test:map", "test:cache:a", "test:cache:b", "test:queue", "test:log" })
			redis.getCommands().del(key.getBytes());
		ctx.close();
	}

	@Test
	public void lockHeldByAnotherHolder() {
		RedisLock lock = ctx.getBean("lock", RedisLock.class);
		// The & prefix makes Spring return the RedisLockFactory behind the lock bean instead of
		// the lock it produces, so getLock("lock") yields a second holder on the same key.
		RedisLock other = ctx.getBean("&lock", RedisLockFactory.class).getLock("lock");
		final int[] runs = { 0 };
		Runnable command = () -> runs[0]++;
		assertTrue(lock.tryLock());
		// The lock named lock is stored at test:lock:lock, and acquiring it must leave an expiry
		// of exactly 30 on that key.
		assertEquals(30L, (long) redis.getCommands().ttl("test:lock:lock".getBytes()));
		// other cannot acquire while lock still holds the key, even after waiting 600.
		assertFalse(other.tryLock(600));
		// execute runs the command only when it gets the lock, so runs[0] stays 0 here.
		assertFalse(other.execute(command));
		lock.unlock();
		// After the unlock, execute acquires, runs the command once and releases again, which is
		// why the key no longer exists afterwards.
		assertTrue(other.execute(command));
		assertEquals(1, runs[0]);
		assertFalse(redis.getCommands().exists("test:lock:lock".getBytes()));
		// A holder whose lock expired and was taken over leaves the new holder's lock alone.
		RedisLock first = ctx.getBean("&lock", RedisLockFactory.class).getLock("expiring", 1);
		RedisLock second = ctx.getBean("&lock", RedisLockFactory.class).getLock("expiring", 1);
		assertTrue(first.tryLock());
		// second can only succeed once first's key lapses after its expiry of 1, so its wait of
		// 3000 has to outlast that expiry.
		assertTrue(second.tryLock(3000));
		first.unlock();
		assertTrue(redis.getCommands().exists("test:lock:expiring".getBytes()));
		second.unlock();
		assertFalse(redis.getCommands().exists("test:lock:expiring".getBytes()));
	}

	@Test
	public void counters() {
		RedisInteger counter = redis.loadIntegerCounter("test:int");
		counter.set(5);
		assertEquals(6, counter.increment());
		assertEquals(10, counter.add(4));
		assertEquals(9, counter.decrement());
		assertEquals(9, counter.get());
		// Trace: set 5, increment to 6, add 4 to get 10, decrement to 9. The long counter on the
		// same key then starts from that 9 and returns 10, so both counter types share one stored
		// number.
		assertEquals(10L, redis.loadLongCounter("test:int").increment());
	}

	@Test
	public void mapKeepsEqualValues() {
		RedisMap<String, String> map = ctx.getBean("mapFactory", RedisMapFactory.class).get("test:map");
		// put returns the previous value, or null for a key not yet present.
		assertNull(map.put("a", "same"));
		assertNull(map.put("b", "first"));
		assertEquals("first", map.put("b", "same"));
		assertEquals(2, map.size());
		// Two keys hold the equal value "same" and values() still has two entries, so values are
		// not deduplicated.
		assertEquals(2, map.values().size());
		assertEquals("same", map.remove("a"));
		// destroy removes the whole map at once; afterwards all three views are empty.
		assertTrue(map.destroy());
		assertTrue(map.values().isEmpty());
		assertTrue(map.keySet().isEmpty());
		assertTrue(map.entrySet().isEmpty());
	}

	@Test
	public void cacheExpiry() {
		RedisCache<HashMap> cache = ctx.getBean("cache", RedisCache.class);
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("x", 1);
		// An expiry of 0 stores the key with no expiry, which Redis reports as a TTL of -1.
		cache.set("a", value, 0);
		assertEquals(-1L, (long) redis.getCommands().ttl("test:cache:a".getBytes()));
		cache.set("b", value, 30);
		assertTrue(redis.getCommands().ttl("test:cache:b".getBytes()) > 0);
		// add only writes an absent key: it returns false here, and the earlier value stays, as
		// the get below shows.
		assertFalse(cache.add("a", new HashMap(), 0));
		assertEquals(value, cache.get("a"));
		assertTrue(cache.remove("a"));
		// Once the key is removed, add succeeds and applies its expiry of 30.
		assertTrue(cache.add("a", value, 30));
		assertTrue(redis.getCommands().ttl("test:cache:a".getBytes()) > 0);
	}

	@Test
	public void queueDeliversInPushOrder() throws Exception {
		RedisQueue<String> queue = ctx.getBean("queue", RedisQueue.class);
		for (String e : new String[] { "1", "2", "3" })
			queue.push(e);
		// Values must come back through Listener in push order (1, 2, 3). Each poll is bounded at
		// 10 seconds, so a missing message fails the test instead of hanging it.
		for (String e : new String[] { "1", "2", "3" })
			assertEquals(e, received.poll(10, TimeUnit.SECONDS));
		// The listener has already taken all three entries, so a direct pop finds the queue empty
		// and returns null.
		assertNull(queue.pop());
	}

	@Test
	public void logEventsArePushedAsMaps() throws Exception {
		// redis-log4j2.xml: a PafaNoSql appender with a Redis child
		Log4j2Utils.reconfigure(new ClassPathResource("com/pingan/pafa/redis/redis-log4j2.xml").getURI());
		// The commons-logging calls below go to the Log4j2 setup just loaded, whose appender
		// pushes one entry per event to test:log.
		Log log = LogFactory.getLog("test.redis");
		log.info("hello redis");
		log.error("failed", new IllegalStateException("boom"));
		// Reading test:log as RedisMapObject gives each event back as a map, oldest first: INFO
		// before ERROR.
		RedisQueue<RedisMapObject> queue = redis.loadQueue("test:log", RedisMapObject.class);
		RedisMapObject event = queue.pop();
		assertEquals("INFO", event.get("level"));
		assertEquals("test.redis", event.get("loggerName"));
		assertEquals("hello redis", event.get("message"));
		event = queue.pop();
		assertEquals("ERROR", event.get("level"));
		// The exception is stored as a nested map under thrown, holding its message.
		assertEquals("boom", ((Map) event.get("thrown")).get("message"));
		// Exactly two entries were queued, one for each logged event.
		assertNull(queue.pop());
	}
}
