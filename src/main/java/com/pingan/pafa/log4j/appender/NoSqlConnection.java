package com.pingan.pafa.log4j.appender;

import java.io.Closeable;

/**
 * Represents one connection to a NoSql database.
 * 
 * @param <W>
 *            The specific type for the driver.
 * @param <T>
 *            The type of object to write.
 */
public interface NoSqlConnection<W, T extends NoSqlObject<W>> extends Closeable {
	/**
	 * Creates a NoSqlObject to be persisted.
	 * 
	 * @return An "empty" NoSqlObject.
	 */
	T createObject();

	/**
	 * Creates an array of NoSqlObjects. This is used to create the list for
	 * {@link NoSqlObject#set(String, NoSqlObject[])},
	 * 
	 * @param length
	 *            The length of the array.
	 * @return An array that is "length" long.
	 */
	T[] createList(int length);

	/**
	 * Insert one object to the NoSql database.
	 * 
	 * @param object
	 *            The object to insert.
	 */
	void insertObject(NoSqlObject<W> object);

	/**
	 * Redeclared without IOException, so callers can close without a checked-exception handler.
	 */
	void close();

	boolean isClosed();
}
