package com.pingan.pafa.fling.monitor.dtos;

import java.io.Serializable;

/**
 * PApp实例发给监控端的一条监控消息(错误或SAR启停).
 */
public class MonitorMsgDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 消息类型,如error,sar_startup,sar_startup_failure,sar_shutdown */
	private String msgType;

	private String pappName;

	private String instanceIp;

	private String instanceName;

	/** 相关服务(ESA/SAR)名 */
	private String serviceName;

	/** 消息内容,错误时为异常信息 */
	private String message;

	/** 发生时间(毫秒) */
	private long timestamp;

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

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

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
