package com.pingan.pafa.log4j.appender;

/**
 * Represents an object in a NoSql database.
 * 
 * @param <W>
 *            The specific type for the driver.
 */
public interface NoSqlObject<W> {
	/**
	 * Sets a field to a value.
	 * 
	 * @param field
	 *            The field name.
	 * @param value
	 *            The field value.
	 */
	void set(String field, Object value);

	/**
	 * Sets a field to a value.
	 * 
	 * @param field
	 *            The field name.
	 * @param value
	 *            The field value.
	 */
	void set(String field, NoSqlObject<W> value);

	/**
	 * Sets a field to a list of values.
	 * 
	 * @param field
	 *            The field name.
	 * @param values
	 *            The field values.
	 */
	void set(String field, Object[] values);

	/**
	 * Sets a field to a list of values.
	 * 
	 * @param field
	 *            The field name.
	 * @param values
	 *            The field values.
	 */
	void set(String field, NoSqlObject<W>[] values);

	/**
	 * Unwraps the actual NoSql object.
	 * 
	 * @return The wrapped NoSql object.
	 */
	W unwrap();
}
