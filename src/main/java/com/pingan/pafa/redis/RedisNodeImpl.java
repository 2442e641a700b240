/*
 * Represents one Redis server reached through its own JedisPool. getCommands returns a lazily
 * built RedisCommands proxy whose calls go through invokeCommand: it borrows a Jedis, invokes the
 * same method on it by reflection, and returns the connection to the pool. access instead hands a
 * borrowed Jedis to a callback. After a NullPointerException or JedisConnectionException, both
 * paths return the connection as broken so the pool does not reuse it.
 */
package com.pingan.pafa.redis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.aopalliance.intercept.Interceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisNodeImpl implements RedisNode {

    private String address;
    private JedisPool connectedPool;
    /** 延迟加载Commands **/
    private volatile RedisCommands commands;
    private final Lock lock = new ReentrantLock();

    public RedisNodeImpl(String address, JedisPool connectedPool) {
        this.address = address;
        this.connectedPool = connectedPool;
    }

    @Override
    public RedisCommands getCommands() {
        if (commands == null) {
            lock.lock();
            try {
                if (commands == null) {
                    Interceptor interceptor = new MethodInterceptor() {
                        @Override
                        public Object invoke(MethodInvocation mi)
                                        throws Throwable {
                            Method method = mi.getMethod();
                            // Object methods such as toString, equals and hashCode run on the node
                            // itself, so printing the proxy shows the node address without
                            // reaching Redis.
                            if (method.getDeclaringClass().equals(Object.class)) {
                                return method.invoke(RedisNodeImpl.this,
                                                mi.getArguments());
                            }
                            return invokeCommand(method, mi.getArguments());
                        }
                    };
                    commands = ProxyFactory.getProxy(RedisCommands.class,
                                    interceptor);
                }
            } finally {
                lock.unlock();
            }
        }
        return commands;
    }

    @Override
    public void destroy() {
        // Clearing the field makes a second destroy do nothing.
        if (connectedPool != null) {
            connectedPool.destroy();
            connectedPool = null;
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * The method must be declared by a type the Jedis instance belongs to. Otherwise Method.invoke
     * throws IllegalArgumentException, which the generic catch wraps into a RedisException.
     * Exceptions thrown by the command itself arrive wrapped in InvocationTargetException.
     */
    public Object invokeCommand(Method commandMethod, Object[] args) {
        Jedis jedis = connectedPool.getResource();
        RuntimeException causeEx = null;
        try {
            return commandMethod.invoke(jedis, args);
        } catch (InvocationTargetException e) {
            Throwable ex = e.getCause();
            // Runtime failures from Jedis are rethrown unchanged so callers see the original type,
            // while checked causes are wrapped.
            if (ex instanceof RuntimeException) {
                if (isBrokenException(ex))
                    causeEx = (RuntimeException) ex;
                throw (RuntimeException) ex;
            } else {
                throw new RedisException("Invoke redis command<"
                                + commandMethod.getName() + ">error:"
                                + e.getMessage(), e);
            }
        } catch (Throwable e) {
            if (isBrokenException(e))
                causeEx = (RuntimeException) e;
            throw new RedisException("Invoke redis command<"
                            + commandMethod.getName() + ">error:"
                            + e.getMessage(), e);
        } finally {
            // When causeEx is set, the connection is discarded; otherwise it is returned normally,
            // and it is discarded if that return fails. The null check skips the return once
            // destroy has cleared the pool.
            if (connectedPool != null) {
                if (causeEx != null)
                    connectedPool.returnBrokenResource(jedis);
                else {
                    try {
                        connectedPool.returnResource(jedis);
                    } catch (Throwable th) {
                        connectedPool.returnBrokenResource(jedis);
                    }
                }
            }
        }
    }

    /**
     * Only these two types mark a connection as broken. The cast in invokeCommand relies on both
     * being runtime exceptions.
     */
    private boolean isBrokenException(Throwable ex) {
        boolean broken = false;

        if (ex instanceof NullPointerException) {
            broken = true;
        }
        if (ex instanceof JedisConnectionException) {
            broken = true;
        }
        return broken;
    }

    @Override
    public <T> T access(RedisCallback<T> callback) {
        // Unlike invokeCommand, this method does not wrap exceptions from the callback. A runtime
        // exception is rethrown as is, and the connection is discarded only when the exception is
        // a broken type.
        Jedis jedis = connectedPool.getResource();
        T result = null;
        RuntimeException causeEx = null;
        try {
            result = callback.callback(jedis);
        } catch (RuntimeException ex) {
            causeEx = ex;
            throw causeEx;
        } finally {
            if (connectedPool != null) {
                if (causeEx != null && isBrokenException(causeEx))
                    connectedPool.returnBrokenResource(jedis);
                else {
                    try {
                        connectedPool.returnResource(jedis);
                    } catch (Throwable th) {
                        connectedPool.returnBrokenResource(jedis);
                    }
                }

            }
        }
        return result;
    }

    public JedisPool getConnectedPool() {
        return connectedPool;
    }

    public String toString() {
        return address;
    }

}
