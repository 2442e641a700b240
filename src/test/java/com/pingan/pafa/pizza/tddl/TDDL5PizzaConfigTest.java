/*
 * Checks the TDDL5 Pizza adapters against the shared manager. The data handler must deliver
 * exactly one change to each listener, both the one given to init and one added later. The holder
 * must keep a value it has read after the item is deleted.
 */
package com.pingan.pafa.pizza.tddl;

import static org.junit.Assert.assertEquals;

import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaManager;
import com.taobao.tddl.config.ConfigDataListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TDDL5PizzaConfigTest {

	static {
		// a Redis manager: the local one never tells listeners of changes
		System.setProperty("pizza.config.file", "classpath:tddl.pizza.properties");
	}

	private final PizzaManager manager = Pizza.getManager();

	@Test
	public void handlerTellsEachListenerOnce() throws Exception {
		manager.set("patddl", "tddl.pizza", "v1");
		BlockingQueue<String> changes = new LinkedBlockingQueue<>();
		TDDL5PizzaConfigDataHandler handler = new TDDL5PizzaConfigDataHandler();
		handler.init("tddl.pizza", Collections.<ConfigDataListener>singletonList((id, data) -> changes.add("init:" + data)), new HashMap<>(), null);
		assertEquals("v1", handler.getData(0, null));
		// Rewrites v2 until the init listener hears something, at most 50 rounds of 200 ms, since
		// the first writes may pass before the subscription exists.
		for (int i = 0; changes.poll(200, TimeUnit.MILLISECONDS) == null && i < 50; i++) {
			manager.set("patddl", "tddl.pizza", "v2"); // until the manager's subscription is up
		}
		handler.addListener((id, data) -> changes.add("added:" + data), Executors.newSingleThreadExecutor());
		// The pause lets late v2 events drain before clear, so only the v3 change is counted.
		Thread.sleep(300);
		changes.clear();
		manager.set("patddl", "tddl.pizza", "v3");
		for (int i = 0; changes.size() < 2 && i < 50; i++) {
			Thread.sleep(100);
		}
		// The handler is destroyed before the delete, so the deletion must reach neither listener.
		handler.destroy();
		manager.del("patddl", "tddl.pizza");
		Thread.sleep(500);
		String[] got = changes.toArray(new String[0]);
		// The array is sorted because the listeners may report in either order.
		Arrays.sort(got);
		assertEquals("[added:v3, init:v3]", Arrays.toString(got));
	}

	@Test
	public void holderKeepsWhatItRead() {
		manager.set("patddl", "tddl.held", "h1");
		TDDL5PizzaConfigHolder holder = new TDDL5PizzaConfigHolder();
		assertEquals("h1", holder.getData("tddl.held"));
		manager.del("patddl", "tddl.held");
		// After the delete, the holder still answers h1 from what it read earlier.
		assertEquals("{tddl.held=h1}", holder.getData(Arrays.asList("tddl.held")).toString());
	}
}
