/*
 * Runs a fixed number of daemon threads that repeatedly drain a RedisQueue into a ConsumeListener,
 * driven by Spring's SmartLifecycle. start creates threadPoolSize threads. Each waits startDelay
 * milliseconds, then loops while isRunning is true and an application context is set, calling
 * blockingPop and sleeping ten seconds between calls. stop clears the flag and interrupts the
 * threads; destroy also stops the queue and drops the context, listener and queue. The queue and
 * listener must be set before start.
 */
package com.pingan.pafa.redis.queue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;

public class ConsumeListenerContainer<T> implements InitializingBean,DisposableBean,ApplicationContextAware,BeanNameAware,SmartLifecycle{

  /** logger **/
  protected Log logger = LogFactory.getLog(getClass());
  
  /** threadPoolSize **/
  private int threadPoolSize = 10;
  
  /** redisQueue **/
  private RedisQueue<T> redisQueue;
  
  /** ConsumerThread **/
  private List<ConsumerThread> consumerThreads;
  
  /** consumeListener **/
  private ConsumeListener<T> consumeListener;
  
  /** applicationContext **/
  private ApplicationContext applicationContext;
  
  /** startDelay **/
  private int startDelay = 10000;
  
  /** disabled **/
  private boolean disabled = false;
  
  /** isRunning **/
  private boolean isRunning = false;
  
  /** phase **/
  private int phase = Integer.MIN_VALUE;
  
  @Override
  public boolean isAutoStartup() {
    return true;
  }
  
  @Override
  public void stop(Runnable callback) {
    // Stopping is synchronous here, so the callback runs as soon as stop() returns; the threads
    // are interrupted but not waited for.
    stop();
    callback.run();
  }
  
  /** getPhase **/
  @Override
  public int getPhase() {
    // With the default Integer.MIN_VALUE, Spring starts this container before beans in higher
    // phases and stops it after them.
    return phase;
  }
  
  /** beanName **/
  private String beanName;
  
  @Override
  public void start() {
    // A disabled container creates no threads and leaves isRunning false.
    if(disabled){
      if(logger.isWarnEnabled()){
        logger.warn("Container is disabled!");
      }
      return;
    }
    isRunning = true;
    // A negative threadPoolSize makes this ArrayList constructor throw, and zero starts no
    // consumers.
    consumerThreads = new ArrayList<ConsumerThread>(threadPoolSize);
    ApplicationContext ctx = this.getApplicationContext();
    ClassLoader classLoader = null;
    // Without a context the threads keep their inherited class loader, and their loop condition is
    // false from the start, so they exit after the start delay without consuming anything.
    if(ctx !=null){
      classLoader = ctx.getClassLoader();
    }
    for(int i=0;i<threadPoolSize;i++){
      ConsumerThread t = new ConsumerThread(classLoader);
      // For queue id "orders" the threads are named "pools-consumer-orders-0",
      // "pools-consumer-orders-1" and so on; as daemons they do not keep the JVM alive.
      t.setName("pools-consumer-"+redisQueue.getId()+"-"+i);
      t.setDaemon(true);
      consumerThreads.add(t);
      t.start();      
    }
  }

  @Override
  public void stop() {
    isRunning = false;
    if(consumerThreads!=null){
      List<ConsumerThread> tds = consumerThreads;
      // The field is cleared before the threads are interrupted, so a later stop or destroy finds
      // nothing left to shut down.
      consumerThreads = null;//快速释放
      for(ConsumerThread ct:tds){
        try {
          ct.shutdownThread();
        } catch (Throwable t) {
          logger.warn(t.getMessage(),t);
        }
      }      
      tds.clear();
    }
    if(logger.isInfoEnabled()){
      logger.info("ConsumeListenerCaintainer<"+beanName+"> shutdowned.");
    }
  }
  
  /**
   * afterPropertiesSet
   * @throws Exception
   */
  @Override
  public void afterPropertiesSet() throws Exception {
  }
  
  @Override
  public void setBeanName(String name) {
    this.beanName = name;
  }
  
  public final void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
  
  protected ApplicationContext getApplicationContext(){
    return this.applicationContext;
  }
  
  /**
   * destroy
   */
  @Override
  public void destroy() throws Exception {
    this.stop();
    // Clearing the context also ends each thread's loop, since the loop condition checks it.
    this.applicationContext = null;
    this.consumeListener = null;
    if(redisQueue !=null){
      redisQueue.stop();
    }
    redisQueue = null;
  }

  /**
   * ConsumerThread
   *
   */
  private class ConsumerThread extends Thread{      
    public ConsumerThread(ClassLoader classLoader){
      if(classLoader!=null){
        this.setContextClassLoader(classLoader);
      }
    }
    
    @Override
    public void run(){
      if(startDelay>0){
        try {
          Thread.sleep(startDelay);
        } catch (java.lang.InterruptedException t) {}
      }
      while(ConsumeListenerContainer.this.isRunning && ConsumeListenerContainer.this.applicationContext != null){
        try{
          // blockingPop returns when its blocking wait times out, the connection fails or the
          // queue stops; anything thrown is swallowed so the thread keeps polling.
          redisQueue.blockingPop(consumeListener);
        } catch (Throwable th) {
        }
        try {
          // This ten-second pause spaces out new connection attempts after each return from
          // blockingPop.
          Thread.sleep(10*1000);
        } catch (java.lang.InterruptedException t) {}
      }
    }
    
    public void shutdownThread(){
      try{
        // The interrupt breaks the thread out of its sleeps, and it finishes when it next checks
        // the loop condition.
        this.setContextClassLoader(null);
        this.interrupt();    
      }catch(Throwable t){
        logger.error(t.getMessage(),t);
      }
    }
  }

  public int getThreadPoolSize() {
    return threadPoolSize;
  }
  public void setThreadPoolSize(int threadPoolSize) {
    this.threadPoolSize = threadPoolSize;
  }

  public RedisQueue<T> getRedisQueue() {
    return redisQueue;
  }
  public void setRedisQueue(RedisQueue<T> redisQueue) {
    this.redisQueue = redisQueue;
  }

  public ConsumeListener<T> getConsumeListener() {
    return consumeListener;
  }
  public void setConsumeListener(ConsumeListener<T> consumeListener) {
    this.consumeListener = consumeListener;
  }

  public int getStartDelay() {
    return startDelay;
  }
  public void setStartDelay(int startDelay) {
    this.startDelay = startDelay;
  }
  
  @Override
  public boolean isRunning() {
    return isRunning;
  }

  public boolean isDisabled() {
    return disabled;
  }
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }
}
