/*
 * Builds one MongoTemplate as a Spring singleton from a Properties object. afterPropertiesSet
 * reads servers, database and an optional user and password, opens a MongoClient and wraps it in
 * the template. getObject hands out that template, and destroy closes the client. getObject
 * returns null before afterPropertiesSet has run and after destroy. setConfigureProperties must
 * come before afterPropertiesSet; if it is never called, the properties count as empty and the
 * servers check fails.
 */
package com.pingan.pafa.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.util.StringUtils;

/**
 * FactoryBean方式创建{@link MongoTemplate}.<br>
 * 配置属性(configureProperties):
 * <ul>
 * <li>servers: 服务器地址,逗号分隔,如 host1:27017,host2:27017 (必填)</li>
 * <li>database: 数据库名 (必填)</li>
 * <li>user, password: 可选的认证信息(在database上认证)</li>
 * </ul>
 */
public class MongoTemplateFactoryBean implements FactoryBean<MongoTemplate>, InitializingBean, DisposableBean {

	protected Log logger = LogFactory.getLog(getClass());

	private Properties configureProperties;

	/**
	 * Owned by this bean: created in afterPropertiesSet, then closed and cleared in destroy.
	 */
	private MongoClient mongoClient;

	private MongoTemplate mongoTemplate;

	@Override
	public void afterPropertiesSet() throws Exception {
		Properties properties = (configureProperties == null) ? new Properties() : configureProperties;
		// tokenizeToStringArray trims each token and drops empty ones, so "h1:27017, ,h2:27017"
		// gives two servers; a missing property gives null or an empty array, and the check below
		// rejects both.
		String[] servers = StringUtils.tokenizeToStringArray(properties.getProperty("servers"), ",");
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("property<servers> requried.");
		}
		String database = properties.getProperty("database");
		if (!StringUtils.hasText(database)) {
			throw new IllegalArgumentException("property<database> requried.");
		}
		database = database.trim();

		// With no user set, the list stays empty and the client connects without credentials; a
		// missing password becomes an empty char array.
		List<MongoCredential> credentials = Collections.emptyList();
		String user = properties.getProperty("user");
		if (StringUtils.hasText(user)) {
			String password = properties.getProperty("password", "");
			credentials = Collections.singletonList(
					MongoCredential.createCredential(user.trim(), database, password.toCharArray()));
		}

		if (servers.length == 1) {
			// A single address connects to that server directly.
			mongoClient = new MongoClient(new ServerAddress(servers[0]), credentials);
		} else {
			// Two or more entries go into one address list, e.g. "h1:27017,h2:27017" gives two
			// ServerAddress entries for a single client.
			List<ServerAddress> addresses = new ArrayList<ServerAddress>(servers.length);
			for (String server : servers) {
				addresses.add(new ServerAddress(server));
			}
			mongoClient = new MongoClient(addresses, credentials);
		}
		mongoTemplate = new MongoTemplate(mongoClient, database);
		if (logger.isInfoEnabled()) {
			// The password is never logged, and the user appears only when a credential was built.
			logger.info("MongoTemplate created, servers=" + StringUtils.arrayToCommaDelimitedString(servers)
					+ ",database=" + database + (credentials.isEmpty() ? "" : ",user=" + user));
		}
	}

	@Override
	public void destroy() throws Exception {
		// The null check lets destroy run twice, or after a failed afterPropertiesSet, without
		// error.
		if (mongoClient != null) {
			mongoClient.close();
			mongoClient = null;
		}
		mongoTemplate = null;
	}

	@Override
	public MongoTemplate getObject() throws Exception {
		return mongoTemplate;
	}

	@Override
	public Class<?> getObjectType() {
		return MongoTemplate.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public void setConfigureProperties(Properties configureProperties) {
		this.configureProperties = configureProperties;
	}

}
