/*
 * Implements a queue backed by a Redis list, bound to the single shard node that owns the list key
 * derived from id. afterPropertiesSet must run first: it validates settings, serializes the id
 * into key bytes, locates the node, and caches its commands and connection pool. Elements are
 * pushed on the left and taken from the right, so consumers see them in push order. push, pop,
 * get, set, size and clear each issue a single command. blockingPop holds one pooled Jedis
 * connection and hands each element to a ConsumeListener until a wait times out, the connection
 * fails or the queue stops.
 */
package com.pingan.pafa.redis.queue;

import com.garnonia.pafa.utils.MDCUtil;
import com.pingan.pafa.common.serialize.Serialization;
import com.pingan.pafa.redis.Redis;
import com.pingan.pafa.redis.RedisCommands;
import com.pingan.pafa.redis.RedisException;
import com.pingan.pafa.redis.RedisNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.Lifecycle;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisQueueBean<E> implements RedisQueue<E>,InitializingBean,DisposableBean,Lifecycle {
  
  /** logger **/
  protected Log logger = LogFactory.getLog(getClass());
  
  /** redis **/
  private Redis redis;
  
  /** id **/
  private String id;
  
  /** bytesId **/
  private byte[] bytesId;
  
  /** commands **/
  private RedisCommands commands;
  
  /** redisNode **/
  private RedisNode redisNode;
  
  /** jedisPool **/
  private JedisPool jedisPool;
  
  /** serialization **/
  private Serialization serialization;
  
  /** elementClazz **/
  private Class<E> elementClazz;
  
  /** consumeBlockingTimeout **/
  private int consumeBlockingTimeout = 60;
  
  /** counter **/
  private AtomicLong counter = new AtomicLong();
  
  /** RedisQueueBean **/
  public RedisQueueBean(){}
  
  /** get **/
  @Override
  public E get(int index){
    if(index < 0){
      throw new IllegalArgumentException("index<0.");
    }
    // Indexing counts from the left, so index 0 is the most recently pushed element.
    return toVal(this.commands.lindex(bytesId,index));
  }

  /** set **/
  @Override
  public void set(int index, E e) {
    if(e == null){
      throw new IllegalArgumentException("Element is null.");
    } 
    if(index < 0){
      throw new IllegalArgumentException("index<0.");
    }
    // Overwrites in place, using the same left-based indexing as get.
    this.commands.lset(bytesId,index,valToBytes(e));
  }
  
  /** constructor with args **/
  public RedisQueueBean(String id,Redis redis,Serialization serialization,Class<E> elementClazz){
    this.redis = redis;
    this.id = id;
    this.serialization = serialization;
    this.elementClazz = elementClazz;
  }

  /** afterPropertiesSet **/
  public void afterPropertiesSet() {
    if(redis == null){
      throw new FatalBeanException("redis is null");
    }
    // The id is trimmed and stored back, so " q " becomes "q" and the list key is built from the
    // trimmed text.
    if(id == null || (id=id.trim()).length()==0){
      throw new FatalBeanException("id is null");
    }
    bytesId = redis.getStringSerialization().serialize(this.id);
    // bind one worked node.
    redisNode = redis.shardingLocate(bytesId);
    commands = redisNode.getCommands();
    jedisPool = redisNode.getConnectedPool();
    // A missing serialization falls back to the client's default before the element-class check.
    if(serialization==null){
      this.serialization = redis.getDefSerialization();
    }
    if(elementClazz == null){
      throw new FatalBeanException("elementClazz is null");
    }
    // String elements always use the string serialization, overriding any configured or default
    // one.
    if(this.elementClazz.equals(String.class)){
      this.serialization = redis.getStringSerialization();
    }
    if(serialization==null){
      throw new FatalBeanException("serialization is null");
    }
  }
  
  protected byte[] valToBytes(Object obj){
    if(obj==null){
      return null;
    }
    return serialization.serialize(obj);
  }
  
  /** toVal **/
  protected E toVal(byte[] bytes){
    // A null reply, such as from an empty list, becomes a null element instead of reaching the
    // deserializer.
    if(bytes==null){
      return null;
    }
    return (E)serialization.deserialize(this.elementClazz,bytes);
  }
  
  /** push **/
  @Override
  public void push(E e) {
    if(e == null){
      throw new IllegalArgumentException("Element is null.");
    }    
    // LPUSH adds at the left while pop and blockingPop take from the right, giving first-in
    // first-out order.
    this.commands.lpush(this.bytesId,valToBytes(e));
  }
  
  /** size **/
  @Override
  public long size() {
    return commands.llen(this.bytesId);
  }
  
  /**
   * 消费单个实例
   * @param consumeListener
   */
  @Override
  public void pop(ConsumeListener<E> consumeListener) {
    // Non-blocking: an empty queue returns without calling the listener, and a listener failure is
    // logged rather than thrown, so the element is not put back.
    E e = this.pop();
    if(e != null){
      try {
        consumeListener.onReceiveMessages(e);
        if(logger.isDebugEnabled()){
          // The counter is incremented inside this debug check, so it counts only while debug
          // logging is enabled.
          logger.debug("Blocking consume redis queue<"+this.getId()+">"+",counter="+counter.incrementAndGet()+",Thread="+Thread.currentThread().getName());
        }
      } catch (Throwable ex) {
        // prevent throw Exception, recovery.
        logger.error(ex.getMessage(), ex);
      }
    }
  }
  
  /** _isRunning **/
  private volatile boolean _isRunning = true;

  /**
   * destroy
   */
  @Override
  public void destroy() throws Exception {
    // Marks the queue stopped, so a running blockingPop loop ends after its current wait, then
    // drops the node references; after this the queue cannot issue commands.
    _isRunning = false;
    jedisPool = null;
    commands = null;
    redisNode = null;
    redis = null;
  }

  @Override
  public boolean isRunning() {
    return _isRunning;
  }

  /**
   * start
   */
  @Override
  public void start() {
    _isRunning = true;
  }

  /**
   * stop
   */
  @Override
  public void stop() {
    _isRunning = false;
  }
  
  /**
   * Blocking consume redis queue, until redis-down, timeout or stopped.
   */
  @Override
  public Throwable blockingPop(ConsumeListener<E> consumeListener)  {
    Throwable reEx = null;
    // A stopped queue returns null without touching Redis, the same value as a normal timeout.
    if(!_isRunning){
      logger.warn("Redis queue be stoped.");
      return null;
    }
    Jedis jedis = null;        
    // The pool is copied to a local so that destroy clearing the field does not affect the
    // connection borrowed and returned here.
    JedisPool jedisPool = this.jedisPool;
    List<byte[]> datas = null;
    try{ 
      jedis = jedisPool.getResource();
      // BRPOP waits up to consumeBlockingTimeout seconds (default 60) and returns null on timeout,
      // ending the loop with reEx still null; a reply is a key/value pair, so the element is read
      // at index 1.
      while(_isRunning && jedis.isConnected() && (datas = jedis.brpop(consumeBlockingTimeout,bytesId)) != null){
        E e = toVal(datas.get(1));
        // MDCUtil is set before and cleared after each message, even when the listener throws.
        MDCUtil.set();
        try{
          if(_isRunning){
            consumeListener.onReceiveMessages(e);
            if(logger.isDebugEnabled()){
              logger.debug("Blocking consume redis queue<"+this.getId()+">"+",counter="+counter.incrementAndGet()+",Thread="+Thread.currentThread().getName());
            }
          }else{
            // If the queue stopped after BRPOP removed the element, it is not delivered; the
            // handler below logs this exception along with the element.
            throw new IllegalStateException("ReceiveMessages failure cause be stoped,msg="+e);
          }
        }catch(Throwable ex){
          // Listener errors are logged and swallowed so the loop moves on to the next element.
          logger.error("Blocking consume redis queue<"+this.getId()+">error,cause:"+ex.getMessage(),ex);
        }finally{
          MDCUtil.clear();
        }
      }
    }catch(JedisConnectionException ex){
      logger.error("<JedisConnectionException> by "+redisNode+",cause:"+ex.getLocalizedMessage(),ex);
      // Connection and other failures end the loop and are returned to the caller instead of
      // thrown.
      reEx = ex;
    }catch(Throwable th){
      logger.error("<JedisException> by "+redisNode+",cause:"+th.getMessage(),th);
      reEx = th;
    }finally{
      try{
        if(jedis != null && jedisPool != null){
          // The connection is handed back through returnBrokenResource on every exit path, whether
          // or not an error occurred.
          jedisPool.returnBrokenResource(jedis);
        }
      }catch(Throwable ex){
        logger.error("<JedisConnectionException> by "+redisNode+",cause:"+ex.getLocalizedMessage(),ex);
      }
    }
    return reEx;
  }

  /**
   * Pop one element from the right end of the list, or null if the queue is empty.
   */
  @Override
  public E pop() {
      byte[] val = commands.rpop(bytesId);
      return toVal(val);
  }

  public Redis getRedis() {
    return redis;
  }
  public void setRedis(Redis redis) {
    this.redis = redis;
  }
  public Serialization getSerialization() {
    return serialization;
  }
  public void setSerialization(Serialization serialization) {
    this.serialization = serialization;
  }
  public Class<E> getElementClazz() {
    return elementClazz;
  }
  public void setElementClazz(Class<E> elementClazz) {
    this.elementClazz = elementClazz;
  }
  public int getConsumeBlockingTimeout() {
    return consumeBlockingTimeout;
  }
  
  public void setConsumeBlockingTimeout(int consumeBlockingTimeout) {
    this.consumeBlockingTimeout = consumeBlockingTimeout;
  }
  
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }

  @Override
  public void clear() {
    try{
      // Expiring the key with a zero timeout removes the whole list; any failure is rethrown as a
      // RedisException naming the queue id.
      this.commands.expire(bytesId,0);
    }catch(Exception ex){
      throw new RedisException("Clear queue<"+id+"> error:"+ex.getMessage(),ex);
    }    
  }
  
  /** toString **/
  public String toString(){
    return "Queue<"+id+"> by redis="+redisNode;
  }
}
