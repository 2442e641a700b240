package com.pingan.pafa.redis.lock;

/**
 * 使用Redis实现的分布式非公平锁<br>
 * 默认不可重入的锁，如需重入需先执行{@link #reinit()}
 *
 */
public interface RedisLock {
	/**
	 * 尝试获取锁， 获取到锁的同时，Redis里面会将锁的expire time设置，
	 * expire time体现了这个锁在网络阻塞，程序未正常处理锁等情况下，锁主动被Redis删除的超时时间
	 * 如果expire time不大于0，则不会进行设置Redis TTL
	 * @return 获取到返回true，否则false
	 */
	public boolean tryLock();
	/**
	 * 尝试获取锁
	 * @param waitTime 获取锁所能花费时间长度（单位milliseconds），如果waitTime小于1，则认为不需要等待
	 * @return 获取到返回true，否则false
	 */
	public boolean tryLock(int waitTime);
	/**
	 * 释放锁
	 */
	public void unlock();
	/**
	 * 初始化锁<br>
	 * @see com.pingan.pafa.redis.lock.RedisLock：默认不可重入的锁，如需重入需先执行{@link #reinit()}
	 */
	public void reinit();
	
	/**
	 * 执行command所代表业务逻辑的接口，优点是不会出现忘记释放锁的情况
	 * @param command（实现Runnable接口）
	 * @return 是否执行了command（true 执行了command；false 没有执行command）
	 */
	public boolean execute(Runnable command);
}
