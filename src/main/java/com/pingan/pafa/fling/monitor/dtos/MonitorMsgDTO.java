/*
 * Serializable message object with no fields of its own; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package com.pingan.pafa.fling.monitor.dtos;

import java.io.Serializable;

/**
 * A monitor message sent through {@link com.pingan.pafa.fling.monitor.FlingMonitorDubboServices}; its contents are
 * defined by the monitor implementation.
 */
public class MonitorMsgDTO implements Serializable {

	private static final long serialVersionUID = 1L;

}
