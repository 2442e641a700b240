/*
 * Event subclass that adds no state and just hands its SARContext to SAREvent.
 */
package com.pingan.pafa.papp.sar.event;

import com.pingan.pafa.papp.sar.SARContext;

public class SARShutdownEvent extends SAREvent {

	private static final long serialVersionUID = 1L;

	public SARShutdownEvent(SARContext sarContext) {
		super(sarContext);
	}

}
