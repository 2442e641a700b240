/*
 * Wraps a SARContext as the source of a Spring ApplicationEvent; both getters read back from that
 * source, so a subclass only has to pass the context to super.
 */
package com.pingan.pafa.papp.sar.event;

import com.pingan.pafa.papp.sar.SARContext;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base of the SAR life-cycle events; the source is the SAR's context.
 */
public abstract class SAREvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public SAREvent(SARContext sarContext) {
		super(sarContext);
	}

	public SARContext getSARContext() {
		return (SARContext) getSource();
	}

	public ConfigurableApplicationContext getSARSpringContext() {
		return getSARContext().getSpringContext();
	}

}
