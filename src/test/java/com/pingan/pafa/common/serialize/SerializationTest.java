/*
 * Round-trips values through JSON, Java and string serializations, and through BeanMapUtils
 * conversions between beans and maps, using the nested Order bean.
 */
package com.pingan.pafa.common.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pingan.pafa.common.beans.map.BeanMapUtils;
import com.pingan.pafa.papp.esa.annotation.MethodParameterInfo;
import com.pingan.pafa.redis.serialize.SerializationFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.core.MethodParameter;

public class SerializationTest {

	@Test
	public void valuesSurviveSerializationAndMaps() throws Exception {
		// The anonymous subclass gives the test access to getSerialization; null and "JSON" are
		// the arguments it passes to select one.
		Serialization json = new SerializationFactory() {
			Serialization json() {
				return getSerialization(null, "JSON");
			}
		}.json();
		Order order = new Order();
		order.setSize(12);
		for (Serialization serialization : new Serialization[] { json, new JavaSerialization() }) {
			assertEquals(12, ((Order) serialization.deserialize(Order.class, serialization.serialize(order))).getSize());
			// A null value must come back as null from both serializations.
			assertNull(serialization.deserialize(Order.class, serialization.serialize(null)));
		}
		Serialization string = new StringSerialization();
		// A non-ASCII string checks that the string serialization keeps its characters intact.
		assertEquals("\u62ab\u8428", string.deserialize(String.class, string.serialize("\u62ab\u8428")));

		order.setToppings(Collections.singleton(new Order()));
		// toMap turns the nested Set of Order into a List of Maps, and toBean turns it back into
		// Orders using the setter's generic type.
		Map<?, ?> map = (Map<?, ?>) BeanMapUtils.toMap(order);
		assertTrue(((List<?>) map.get("toppings")).get(0) instanceof Map);
		Order copy = (Order) BeanMapUtils.toBean(Order.class, map);
		assertTrue(copy.getToppings().iterator().next() instanceof Order);

		// Describing the Set of Order parameter lets toBean build a Set holding one Order from a
		// flat map, converting the string "8" to the int size.
		MethodParameterInfo toppings = new MethodParameterInfo(new MethodParameter(Order.class.getMethod("setToppings", Set.class), 0));
		Set<?> bound = (Set<?>) BeanMapUtils.toBean(toppings, Collections.singletonMap("size", "8"));
		assertEquals(8, ((Order) bound.iterator().next()).getSize());
	}

	/**
	 * Holds a primitive and a Set of its own type, covering both simple and recursive conversion.
	 */
	public static class Order implements Serializable {
		private int size;
		private Set<Order> toppings;

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public Set<Order> getToppings() {
			return toppings;
		}

		public void setToppings(Set<Order> toppings) {
			this.toppings = toppings;
		}
	}
}
