/*
 * Declares the MongoDB data-access contract: callers get the configured MongoTemplate, or run a
 * DbCallback and receive its result.
 */
package com.pingan.pafa.mongodb;

import com.garnonia.pafa.biz.dao.DAO;

import org.springframework.data.mongodb.core.DbCallback;
import org.springframework.data.mongodb.core.MongoTemplate;

public interface MongoDAO extends DAO {

	public abstract MongoTemplate getMongoTemplate();

	public abstract <R> R executeInSession(DbCallback<R> action);

}
