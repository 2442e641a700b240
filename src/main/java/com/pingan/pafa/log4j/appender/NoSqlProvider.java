package com.pingan.pafa.log4j.appender;

/**
 * Gives connections to a NoSql database for a NoSql appender.
 * 
 * @param <C>
 *            The type of connection it provides.
 */
public interface NoSqlProvider<C extends NoSqlConnection<?, ? extends NoSqlObject<?>>> {

	/**
	 * Obtains a connection; the caller closes it when done.
	 * 
	 * @return a connection to the database.
	 */
	C getConnection();

	/**
	 * A description of the provider, e.g. where it writes.
	 */
	@Override
	String toString();
}
