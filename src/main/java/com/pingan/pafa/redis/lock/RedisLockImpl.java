package com.pingan.pafa.redis.lock;

import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisCommands;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实现RedisLock接口，各个方法具体的说明见RedisLock
 *
 */
public class RedisLockImpl implements RedisLock {
	protected Log logger = LogFactory.getLog(getClass());
	/** Redis操作命令集合 **/
	private RedisCommands commands;
	/** Redis操作对象 **/
	private Redis redis;
	/** key ID **/
	private String id;
	/** id的byte形式**/
	private byte[] bytesId;
	/** 锁的生命周期（redis的TTL，单位sec）**/
	private int expireTime;
	/** 线程在获取锁的时候，若获取失败，线程默认sleep时间（单位millisecond） **/
	private int threadSleepTime = 500;
	/** 当前线程上锁时写入的值，解锁时比对 **/
	private final ThreadLocal<byte[]> lockValue = new ThreadLocal<byte[]>();

	/**
	 * 构造函数
	 * 
	 * @param id key值
	 * @param redis redis对象
	 * @param expireTime 锁的保存时间
	 */
	public RedisLockImpl(String id, Redis redis, int expireTime) {
		super();
		this.id = id;
		this.bytesId = redis.getStringSerialization().serialize(id);
		this.redis = redis;
		this.expireTime = expireTime;
		this.commands = redis.shardingLocate(this.bytesId).getCommands();
	}

	// 尝试上锁
	@Override
	public boolean tryLock() {
		// The value records host and time. unlock deletes the key only while it still holds the
		// value that this thread set.
		String value = "{ip=" + PNetUtils.getLocalHost() + ",time="
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "}";
		// SETNX returns 1 only if the key was absent, and that alone decides who holds the lock.
		long r = this.commands.setnx(this.bytesId, value.getBytes());
		if (r == 1) {
			lockValue.set(value.getBytes());
			// 设置redis expire time
			int expireTime = getExpireTime();
			// With a non-positive expireTime the key gets no TTL and stays until unlock or reinit.
			if (expireTime > 0)
				this.commands.expire(this.bytesId, expireTime);
			if (logger.isInfoEnabled())
				logger.info("Locked<" + this.id + "> by " + value
						+ "  success.");
			return true;
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Try to Lock<" + this.id + ">  fail.");
			return false;
		}
	}

	/**
	 * 执行上锁，业务执行，解锁的流程
	 */
	@Override
	public boolean execute(Runnable command) {
		// unlock runs in finally, so the key is removed even when command throws. The exception
		// still propagates.
		if (tryLock()) {
			try {
				command.run();
				return true;
			} finally {
				unlock();
			}
		} else
			return false;
	}

	// 在给定的等待时间内反复尝试获取这把锁
	@Override
	public boolean tryLock(int waitTime) {
		// waitTime小于1 说明不需要等待直接执行tryLock。
		if (waitTime < 1)
			return (tryLock());
		boolean result = false;
		// nanoTime measures elapsed time, so wall-clock changes do not affect waiting. Example:
		// waitTime 1200 with the default 500 ms sleep tries at about 0, 500 and 1000 ms and
		// returns after about 1500 ms.
		long compare = System.nanoTime();
		do {
			if (tryLock()) {
				result = true;
				break;
			}
			if (this.threadSleepTime > 0) {
				try {
					Thread.sleep(this.threadSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt is kept for the caller, and waiting ends.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}while(((System.nanoTime() - compare) / 1000000) < waitTime);	//比较是否小于给定的等待时间
		return result;
	}

	// 正常关闭这把锁
	@Override
	public void unlock() {
		// A lock that expired and was taken by another caller is left to that caller.
		byte[] value = lockValue.get();
		lockValue.remove();
		if (value != null && Arrays.equals(value, this.commands.get(this.bytesId)))
			this.commands.del(this.bytesId);
		if (logger.isInfoEnabled())
			logger.info("Lock<" + this.id + "> unlock.");
	}

	/* **********getter/setter start **************** */
	public int getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	public int getThreadSleepTime() {
		return threadSleepTime;
	}

	public void setThreadSleepTime(int threadSleepTime) {
		this.threadSleepTime = threadSleepTime;
	}

	public Redis getRedis() {
		return redis;
	}

	public void setRedis(Redis redis) {
		this.redis = redis;
	}

	/**
	 * redis expire time为0，即认为是设置自身锁住解锁
	 */
	@Override
	public void reinit() {
		// EXPIRE with 0 removes the key immediately, whoever holds the lock.
		this.commands.expire(this.bytesId, 0);
		if (logger.isInfoEnabled())
			logger.info("Lock<" + this.id + "> reinit.");
	}
}
