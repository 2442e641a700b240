package com.pingan.pafa.log4j.appender.redis;

import com.pingan.pafa.log4j.appender.NoSqlProvider;
import com.pingan.pafa.pizza.spring.PizzaResource;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisConfigDTO;
import com.pingan.pafa.redis.RedisFactoryBean;
import com.pingan.pafa.redis.queue.RedisQueue;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Log4j plugin named "Redis", built through createNoSqlProvider from the appender's attributes.
 */
@Plugin(name = "Redis", category = "Core", printObject = true)
public final class RedisQueueProvider implements
		NoSqlProvider<RedisConnection> {
	/**
	 * StatusLogger is used because this code runs while log4j itself is being configured.
	 */
	private static final Logger LOGGER = StatusLogger.getLogger();
	private final String queueName;
	private final RedisQueue<RedisMapObject> redisQueue;

	private final String description;

	private RedisQueueProvider(RedisQueue<RedisMapObject> redisQueue,
			String queueName, String description) {
		this.redisQueue = redisQueue;
		this.queueName = queueName;
		this.description = description;
	}

	@Override
	public RedisConnection getConnection() {
		return new RedisConnection(redisQueue, queueName);
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Factory method for creating a Redis queue provider within the plugin manager.
	 * 
	 * @param queueName
	 *            The name of the Redis queue to write to.
	 * @param pizzaPath
	 *            The pizza path of the Redis configuration.
	 * @param configureURL
	 *            The Redis configuration URL, used when no pizzaPath is given.
	 * @return a new RedisQueueProvider or {@code null} if the configuration
	 *         cannot be loaded or no queue name is specified.
	 */
	@PluginFactory
	public static RedisQueueProvider createNoSqlProvider(
			@PluginAttribute("queueName") final String queueName,
			@PluginAttribute("pizzaPath") final String pizzaPath,
			@PluginAttribute("configureURL") final String configureURL) {
		String description;
		Redis redis = null;
		// Both configuration sources start from this base, with default serialisation set to json.
		final RedisConfigDTO defConfig = new RedisConfigDTO();
		defConfig.setDefSerialization("json");
		// A non-empty pizzaPath wins. configureURL is read only when pizzaPath is null or empty.
		if (pizzaPath != null && pizzaPath.length() > 0) {
			PizzaResource pizzaResource = null;
			try {
				pizzaResource = new PizzaResource(pizzaPath);
				// The description becomes the toString value: the pizza resource description, or
				// the URL itself.
				description = pizzaResource.getDescription();
				final RedisFactoryBean redisFactory = new RedisFactoryBean();
				redisFactory.setConfigure(defConfig);
				redisFactory.setConfigureResource(pizzaResource);
				redis = redisFactory.getObject();
			} catch (final Exception e) {
				e.printStackTrace();
				LOGGER.error(
						"Failed to obtain a redis instance from the configure at pizza [{}] .",
						pizzaPath);
				// Any failure building the client makes the factory return null instead of
				// throwing.
				return null;
			}
		} else {
			if (configureURL == null || configureURL.length() <= 0) {
				LOGGER.error("pizzaPath is null.");
				return null;
			}
			try {
				description = configureURL;
				final RedisFactoryBean redisFactory = new RedisFactoryBean();
				redisFactory.setConfigure(defConfig);
				redisFactory.setConfigureURL(configureURL);
				redis = redisFactory.getObject();
			} catch (final Exception e) {
				e.printStackTrace();
				LOGGER.error(
						"Failed to obtain a redis instance from the configure at configureURL [{}] .",
						configureURL);
				return null;
			}
		}

		// queueName is checked only after a Redis client has been built, so an empty name
		// destroys that client again before null is returned.
		if (queueName == null || queueName.length() == 0) {
			LOGGER.error("queueName is null.");
			redis.destroy();
			return null;
		}
		// Queue elements are typed as RedisMapObject to match what RedisConnection pushes.
		final RedisQueue<RedisMapObject> redisQueue = redis.loadQueue(
				queueName, RedisMapObject.class);

		return new RedisQueueProvider(redisQueue, queueName, description);
	}
}
