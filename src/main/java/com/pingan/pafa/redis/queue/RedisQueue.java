package com.pingan.pafa.redis.queue;

import org.springframework.context.Lifecycle;

/**
 * Element order is left to implementations; RedisQueueBean pushes on the left and pops on the
 * right, so elements come out first in, first out.
 */
public interface RedisQueue<E> extends Lifecycle{
  /**
   * 从push数据.
   * @param e
   */
  public void push(E e);
  
  /**
   * 获取第index个元素
   * @param index
   * @return E
   */
  public E get(int index);
  
  /**
   * 指定行设置元素
   * @param index
   * @param e
   */
  public void set(int index, E e);
  
  /**
   * pop出一个元素,如果队列为空,将返回null.
   * @return E
   */
  public E pop();
  
  /**
   * 清空队列
   */
  public void clear();
  
  /**
   * 消费一个队列
   */
  public void pop(ConsumeListener<E> consumeListener);
  
  /**
   * 堵塞消费队列,返回出错时的异常,否则返回null.
   * @return Throwable
   */
  public Throwable blockingPop(ConsumeListener<E> consumeListener);
  
  /**
   * id
   * @return id
   */
  public String getId();
  
  /**
   * size
   * @return long
   */
  public long size();
}
