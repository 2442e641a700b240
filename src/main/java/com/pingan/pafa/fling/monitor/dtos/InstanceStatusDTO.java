package com.pingan.pafa.fling.monitor.dtos;

import java.io.Serializable;

/**
 * PApp实例的运行状态.
 */
public class InstanceStatusDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pappName;

	private String instanceIp;

	private String instanceName;

	/** running或stop */
	private String status;

	private int availableProcessors;

	/** JVM空闲内存(字节) */
	private long freeMemory;

	/** JVM内存总量(字节) */
	private long totalMemory;

	/** JVM最大内存(字节) */
	private long maxMemory;

	/** 采集时间(毫秒) */
	private long timestamp;

	public String getPappName() {
		return pappName;
	}

	public void setPappName(String pappName) {
		this.pappName = pappName;
	}

	public String getInstanceIp() {
		return instanceIp;
	}

	public void setInstanceIp(String instanceIp) {
		this.instanceIp = instanceIp;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getAvailableProcessors() {
		return availableProcessors;
	}

	public void setAvailableProcessors(int availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
