/*
 * Exposes a single RedisLock for one object id as a Spring factory product. The id falls back to
 * the bean name when no objectId property is given, and afterPropertiesSet checks the inherited
 * namespace and redis before the id. getObject builds the lock on its first call with the
 * factory's default expire time and caches it, so every later call returns the same instance.
 */
package com.pingan.pafa.redis.lock;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;

/**
 * <pre>
 * 此类为指定ObjectId的FactoryBean
 * <bean id="xxx" class="com.pingan.pafa.redis.lock.RedisLockFactoryBean">
 * 		<property name="objectId" value=""/>
 * 		<property name="lockExpireTime" value=""/>
 * 		<property name="namespace" value=""/>
 * 		<property name="redis" ref="redis"/>
 * 		<property name="reinit" value="true"/>
 * </bean>
 * reinit属性：true 先reinit后返回锁（保证锁可用）； false 直接返回
 * </pre>
 */
public class RedisLockFactoryBean extends RedisLockFactoryImpl implements FactoryBean<RedisLock>, BeanNameAware{
	private String objectId;
	private boolean reinit = true;
	private RedisLock lock;

	public RedisLock getObject() throws Exception {
		if(lock == null) {
			lock = getLock(objectId);
			// With reinit true, expire 0 is sent on the lock key before first use, clearing any
			// lock left in Redis under that key.
			if(reinit) lock.reinit();
		}
		return lock;
	}

	public Class<RedisLock> getObjectType() {
		return RedisLock.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		if(objectId == null || (objectId=objectId.trim()).length()==0)
			throw new FatalBeanException("objectId is null");
	}

	public void setBeanName(String name) {
		// Only fills objectId when no property has supplied it already.
		if(objectId == null) objectId = name;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public boolean isReinit() {
        return reinit;
    }

    public void setReinit(boolean reinit) {
        this.reinit = reinit;
    }
}
