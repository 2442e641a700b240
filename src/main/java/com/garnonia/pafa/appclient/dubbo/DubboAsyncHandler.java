/*
 * Runs a service-client call through Dubbo's RpcContext.asyncCall, either discarding the result or
 * wrapping the returned Future in a DubboAsyncFuture. Both client-based entry points set
 * pafa_local_priority to false in the params before the call is scheduled.
 */
package com.garnonia.pafa.appclient.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;
import com.garnonia.pafa.appclient.IServiceClient;
import com.garnonia.pafa.appclient.ServiceParams;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * @Description: 通过dubbo的RpcContext发起服务调用，支持异步和并发两种调用方式
 */
public class DubboAsyncHandler {
    
    /**
     * Fire-and-forget: the Runnable drops invoke's return value, so the caller gets no result and
     * no Future.
     */
    public static void asyncInvoke(final IServiceClient serviceClient, final ServiceParams params) {
        params.set("pafa_local_priority", false);
        RpcContext.getContext().asyncCall(new Runnable() {
            @Override
            public void run() {
                serviceClient.invoke(params);
            }
        });
    }
    
    /**
     * RpcContext.getContext is bound to the current thread, so this must run on the thread that
     * makes the remote call.
     */
    public static DubboAsyncFuture concurrentInvoke(Callable<Object> task) {
        RpcContext context = RpcContext.getContext();
        // asyncCall returns the future itself, also when the call fails before reaching the provider.
        Future<Object> future = context.asyncCall(task);
        return new DubboAsyncFuture(future);
    }
    
    /**
     * Delegates to the Callable overload; the flag is written into params before the task exists,
     * so the task sees it.
     */
    public static DubboAsyncFuture concurrentInvoke(final IServiceClient serviceClient, final ServiceParams params) {
        params.set("pafa_local_priority", false);
        return concurrentInvoke(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                return serviceClient.invoke(params);
            }
        });
    }
}
