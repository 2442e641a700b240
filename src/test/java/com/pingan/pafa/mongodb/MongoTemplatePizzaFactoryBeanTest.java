/*
 * Checks the Mongo wiring in two ways. The first test starts an in-memory Mongo server on loopback
 * port 18900 and builds the Spring context from mongo.spring.xml. It then runs a callback through
 * the context's MongoDAO bean, which inserts one document and counts it. The second test drives
 * MongoTemplatePizzaFactoryBean directly and checks the two messages it fails with.
 */
package com.pingan.pafa.mongodb;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.DbCallback;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoTemplatePizzaFactoryBeanTest {

	@Test
	public void daoRunsInSessionOnTemplateFromPizza() {
		MongoServer server = new MongoServer(new MemoryBackend());
		// The server is started before the context and stopped only after the context is closed,
		// so the Spring beans never run without it.
		server.bind("127.0.0.1", 18900);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/pingan/pafa/mongodb/mongo.spring.xml");
		try {
			// A fresh MemoryBackend starts empty, so one insert into "pizzas" gives a count of
			// exactly 1.
			assertEquals(1L, (long) context.getBean(MongoDAO.class).executeInSession(db -> {
				db.getCollection("pizzas").insert(new BasicDBObject("name", "margherita"));
				return db.getCollection("pizzas").count();
			}));
		} finally {
			context.close();
			server.shutdownNow();
		}
	}

	@Test
	public void missingConfigAndServersAreNamed() throws Exception {
		MongoTemplatePizzaFactoryBean bean = new MongoTemplatePizzaFactoryBean();
		bean.setConfigKey("missing.properties");
		// On the first pass the config is required, so the lookup of missing.properties fails
		// first. After setConfigRequiredExists(false), the second pass gets past the lookup and
		// fails on the absent servers property instead.
		for (String message : new String[] { "Not found config</mongodb/missing.properties>...", "property<servers> requried." }) {
			try {
				bean.afterPropertiesSet();
				// AssertionError is an Error, not a RuntimeException, so the catch below never
				// swallows it. It fails the test if afterPropertiesSet returns normally.
				throw new AssertionError(message);
			} catch (RuntimeException ex) {
				assertEquals(message, ex.getMessage());
			}
			bean.setConfigRequiredExists(false);
		}
	}

	public static class PizzaDAO implements MongoDAO {
		private final MongoTemplate mongoTemplate;

		public PizzaDAO(MongoTemplate mongoTemplate) {
			this.mongoTemplate = mongoTemplate;
		}

		public MongoTemplate getMongoTemplate() {
			return mongoTemplate;
		}

		public <R> R executeInSession(DbCallback<R> action) {
			return mongoTemplate.executeInSession(action);
		}
	}
}
