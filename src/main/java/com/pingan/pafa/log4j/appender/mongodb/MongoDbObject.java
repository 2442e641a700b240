/*
 * Builds one MongoDB BasicDBObject field by field; nested NoSqlObjects are stored as their
 * unwrapped BasicDBObject, and arrays become BasicDBLists.
 */
package com.pingan.pafa.log4j.appender.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.pingan.pafa.log4j.appender.NoSqlObject;

import java.util.Collections;

public final class MongoDbObject implements NoSqlObject<BasicDBObject> {
	/**
	 * The single wrapped document; unwrap hands out this same instance, so later set calls change
	 * what a caller already unwrapped.
	 */
	private final BasicDBObject mongoObject = new BasicDBObject();

	@Override
	public void set(String field, Object value) {
		// append puts the key, so setting the same field again replaces the earlier value.
		mongoObject.append(field, value);
	}

	@Override
	public void set(String field, NoSqlObject<BasicDBObject> value) {
		mongoObject.append(field, value.unwrap());
	}

	@Override
	public void set(String field, Object[] values) {
		final BasicDBList list = new BasicDBList();
		Collections.addAll(list, values);
		mongoObject.append(field, list);
	}

	@Override
	public void set(String field, NoSqlObject<BasicDBObject>[] values) {
		final BasicDBList list = new BasicDBList();
		for (final NoSqlObject<BasicDBObject> value : values) {
			list.add(value.unwrap());
		}
		mongoObject.append(field, list);
	}

	@Override
	public BasicDBObject unwrap() {
		return mongoObject;
	}
}
