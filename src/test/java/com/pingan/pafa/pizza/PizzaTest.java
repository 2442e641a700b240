/*
 * Checks Pizza's static entry points against the config tree on the classpath, and checks that
 * PizzaAttrs names a missing pizza.manager in its error.
 */
package com.pingan.pafa.pizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;

import org.junit.Test;

public class PizzaTest {

	@Test
	public void localManagerReadsTheConfigTree() {
		assertEquals("pizza-test", Pizza.getAppName());
		assertTrue(Pizza.exists("test", "item.properties"));
		assertEquals("hello from the test config tree",
				Pafa5ConfigUtils.toProperties(Pizza.get("test", "item.properties")).getProperty("greeting"));
		assertFalse(Pizza.exists("test", "missing.properties"));
		assertNull(Pizza.get("test", "missing.properties"));
		// A manager made directly on classpath:/paconfigs returns the same content as Pizza's own,
		// so both read one tree.
		assertEquals(Pizza.get("test", "item.properties"), PizzaManagerFactory.newManager("classpath:/paconfigs").get("test", "item.properties"));
	}

	@Test
	public void missingManagerPropertyIsNamed() {
		// Pizza is set up first, so the value saved below is read after that setup and is put back
		// in finally.
		Pizza.getAppName();
		String manager = System.getProperty("pizza.manager");
		System.clearProperty("pizza.manager");
		try {
			new PizzaAttrs("classpath:broken.pizza.properties");
			fail("pizza.manager is required");
		} catch (PizzaException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Not found property <pizza.manager>"));
		} finally {
			System.setProperty("pizza.manager", manager);
		}
	}
}
