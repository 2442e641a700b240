/*
 * Wraps the future of an asynchronous call and changes only what get returns. Cancellation and
 * status calls go straight to the wrapped future, while both get variants pass their result
 * through convert. Conversion uses one shared static DubboServiceRequestHandler.
 */
package com.garnonia.pafa.appclient.dubbo;

import com.garnonia.pafa.ac.dubbo.GenericResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * @Description: 异步调用的Future, 远程返回的GenericResult转换为ServiceResponse
 *
 * A remote call leaves a GenericResult in the raw future; a call served without Dubbo leaves
 * whatever the task returned, which is passed through unchanged.
 */
public class DubboAsyncFuture implements Future<Object> {
    
    /**
     * Shared by every instance and used here only for toServiceResponse.
     */
    private static final DubboServiceRequestHandler CONVERTER = new DubboServiceRequestHandler();
    
    private final Future<Object> future;
    
    public DubboAsyncFuture(Future<Object> future) {
        this.future = future;
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }
    
    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }
    
    @Override
    public boolean isDone() {
        return future.isDone();
    }
    
    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return convert(future.get());
    }
    
    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Timeouts and failures come from the wrapped future; convert runs only once a result has
        // arrived.
        return convert(future.get(timeout, unit));
    }
    
    protected Object convert(Object result) {
        if (result instanceof GenericResult) {
            return CONVERTER.toServiceResponse((GenericResult) result);
        }
        // Null and any other non-GenericResult value are returned unchanged.
        return result;
    }
}
