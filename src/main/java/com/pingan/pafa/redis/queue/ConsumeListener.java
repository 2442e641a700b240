/*
 * Callback that receives each element taken from a queue.
 */
package com.pingan.pafa.redis.queue;

public interface ConsumeListener<T> {
  public void onReceiveMessages(T msg);
}
