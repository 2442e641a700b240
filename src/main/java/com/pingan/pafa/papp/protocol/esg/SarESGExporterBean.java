/*
 * Keeps the ESG context in step with SAR lifecycle events. When a SAR starts, its Spring context
 * is exported together with a handler that routes ESG web calls back into that SAR. When it shuts
 * down, the context is unexported, and other SAREvent types are ignored.
 */
package com.pingan.pafa.papp.protocol.esg;

import com.garnonia.esg.rpc.protocol.springrest.ESGContext;
import com.pingan.pafa.papp.sar.event.SAREvent;
import com.pingan.pafa.papp.sar.event.SARSartupedEvent;
import com.pingan.pafa.papp.sar.event.SARShutdownEvent;

import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.web.context.WebApplicationContext;

/**
 * 随SAR启动/关闭,通过{@link ESGContext}发布/反发布SAR的ESG接口.
 * @see ESGContext
 *
 */
public class SarESGExporterBean implements Ordered,
        ApplicationListener<SAREvent> {
    @Override
    public void onApplicationEvent(SAREvent event) {
        if (event instanceof SARSartupedEvent) {
            // The cast requires the SAR's Spring context to be a WebApplicationContext, otherwise
            // a ClassCastException is thrown.
            ESGContext.getInstance().doExport((WebApplicationContext) event.getSARSpringContext(), new SarESGInterfaceHandler(event.getSARContext()));
        } else if (event instanceof SARShutdownEvent) {
            ESGContext.getInstance().unexport((WebApplicationContext) event.getSARSpringContext());
        }
    }  
    /**
     * Defaults to the lowest precedence, which places this listener after those with a smaller
     * order value.
     */
    private int order = Ordered.LOWEST_PRECEDENCE;
	@Override
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
}
