/*
 * Serializable status object with no fields of its own; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package com.pingan.pafa.fling.monitor.dtos;

import java.io.Serializable;

/**
 * An instance's status returned by {@link com.pingan.pafa.fling.monitor.services.IMonitorCollectService}; its contents
 * are defined by the monitor implementation.
 */
public class InstanceStatusDTO implements Serializable {

	private static final long serialVersionUID = 1L;

}
