/*
 * Routes each RedisCommands proxy call to a single node: Object methods run on the Redis instance
 * itself, and every other command goes to the node its first argument shards to.
 */
package com.pingan.pafa.redis;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 调用redis命令的拦截器.
 */
public class RedisCommandsInterceptor implements MethodInterceptor {

    private Redis redis;

    public RedisCommandsInterceptor(Redis redis){
        this.redis = redis;
    }

    public Object invoke(MethodInvocation mi) throws Throwable {
        Method method = mi.getMethod();
        if (method.getDeclaringClass().equals(Object.class)) { // 基础方法处理
            return method.invoke(redis, mi.getArguments());
        }

        Object[] args = mi.getArguments();
        // The cast requires a byte[] key first; any other first argument type throws
        // ClassCastException.
        RedisNode node = redis.shardingLocate((byte[]) args[0]);

        return node.invokeCommand(method, args);
    }
}
