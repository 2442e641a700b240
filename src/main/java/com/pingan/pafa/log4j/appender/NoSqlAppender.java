/*
 * Log4j 2 plugin appender that turns each log event into one provider object and inserts it. Log4j
 * calls createAppender with the configured name, filter, ignoreExceptions flag and nested provider
 * element. append then opens a connection for each event, fills the object's fields, including a
 * nested object for any thrown exception, and closes the connection in a finally block.
 */
package com.pingan.pafa.log4j.appender;

import java.util.Date;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Log4j 2 appender "PafaNoSql": writes each event as one object through the {@link NoSqlProvider}
 * given as its child element, e.g.
 * <pre>
 * &lt;PafaNoSql name="redisLog"&gt;
 *     &lt;Redis queueName="logs" configureURL="redis://127.0.0.1:6379"/&gt;
 * &lt;/PafaNoSql&gt;
 * </pre>
 * Fields: level, loggerName, message, threadName, millis, date, contextMap and, when present,
 * thrown (type, message).
 */
@Plugin(name = "PafaNoSql", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public final class NoSqlAppender extends AbstractAppender {

	private final NoSqlProvider<?> provider;

	private NoSqlAppender(String name, Filter filter, boolean ignoreExceptions, NoSqlProvider<?> provider) {
		// No layout is given; append builds the stored object directly from the event.
		super(name, filter, null, ignoreExceptions, Property.EMPTY_ARRAY);
		this.provider = provider;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void append(LogEvent event) {
		// A new connection is taken for every event and is always closed in the finally, even when
		// building or inserting fails.
		NoSqlConnection connection = provider.getConnection();
		try {
			NoSqlObject object = connection.createObject();
			object.set("level", event.getLevel().name());
			object.set("loggerName", event.getLoggerName());
			object.set("message", event.getMessage().getFormattedMessage());
			object.set("threadName", event.getThreadName());
			object.set("millis", event.getTimeMillis());
			// The raw millis and a Date built from them are both stored, so readers get the same
			// time in numeric and date form.
			object.set("date", new Date(event.getTimeMillis()));
			// toMap yields a snapshot of the event's context data at append time.
			object.set("contextMap", event.getContextData().toMap());
			Throwable thrown = event.getThrown();
			if (thrown != null) {
				// The exception becomes a nested object from the same connection holding only its
				// class name and message; stack trace and causes are not written.
				NoSqlObject thrownObject = connection.createObject();
				thrownObject.set("type", thrown.getClass().getName());
				thrownObject.set("message", thrown.getMessage());
				object.set("thrown", thrownObject);
			}
			connection.insertObject(object);
		} finally {
			connection.close();
		}
	}

	/**
	 * Returns null, so no appender is built, when the provider child is missing or failed.
	 */
	@PluginFactory
	public static NoSqlAppender createAppender(@PluginAttribute("name") String name,
			@PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) boolean ignoreExceptions,
			@PluginElement("Filter") Filter filter, @PluginElement("NoSqlProvider") NoSqlProvider<?> provider) {
		// Without a provider, Log4j receives null and no appender is created; the error goes to
		// Log4j's status logger.
		if (provider == null) {
			LOGGER.error("NoSqlProvider not specified for appender [{}].", name);
			return null;
		}
		return new NoSqlAppender(name, filter, ignoreExceptions, provider);
	}
}
