/*
 * Runs one mapped statement through each of the two SqlMapClient beans of ibatis.spring.xml. It
 * also checks the error SqlMapClientConfigBean gives when its config item does not exist.
 */
package com.pingan.pafa.pizza.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.pingan.pafa.pizza.PizzaException;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PizzaSqlMapClientTest {

	@Test
	public void sqlMapClientsRunMappedStatements() throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/pingan/pafa/pizza/ibatis/ibatis.spring.xml");
		assertEquals(16, context.getBean("sqlMapClient", SqlMapClient.class).queryForObject("slices", 2));
		assertEquals(24, context.getBean("localSqlMapClient", SqlMapClient.class).queryForObject("slices", 3));
		context.close();
	}

	@Test
	public void missingRequiredItemIsNamed() throws Exception {
		SqlMapClientConfigBean bean = new SqlMapClientConfigBean();
		// No group is set, so the message shows the key under papp, as papp/missing.ibatis.xml.
		bean.setConfigKey("missing.ibatis.xml");
		try {
			bean.afterPropertiesSet();
			fail();
		} catch (PizzaException ex) {
			assertEquals("Not found config<papp/missing.ibatis.xml>...", ex.getMessage());
		}
	}
}
