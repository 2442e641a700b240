/*
 * Declares queries for the processor count, the available memory as an int, and an
 * InstanceStatusDTO.
 */
package com.pingan.pafa.fling.monitor.services;

import com.pingan.pafa.fling.monitor.dtos.InstanceStatusDTO;

public interface IMonitorCollectService {

	public int getAvailableProcessors();

	public InstanceStatusDTO getInstanceStatus();

	public int getAvailableMemory();

}
