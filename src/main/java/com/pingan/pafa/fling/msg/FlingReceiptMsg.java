/*
 * Serializable receipt for an executed command, tied to it by rid. It repeats the command's target
 * and action fields and adds the executing instance's IP and name, a response code and message,
 * and the receipt time in milliseconds. Like the command, it is a plain bean whose fields are set
 * and read through accessors without any checks.
 */
package com.pingan.pafa.fling.msg;

import java.io.Serializable;

/**
 * Fling指令的执行回执(以JSON存于pizza的fling_receipt组).
 */
public class FlingReceiptMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 指令ID */
	private String rid;

	private String pappName;

	private String sarName;

	private String targetType;

	private String actionType;

	/** 执行实例IP */
	private String instanceIp;

	/** 执行实例名 */
	private String instanceName;

	/**
	 * Outcome fields are free strings; this class defines no code values, so their meaning comes
	 * from the code that fills them.
	 */
	private String responseCode;

	private String responseMsg;

	/** 回执时间(毫秒) */
	private long receiptDate;

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getPappName() {
		return pappName;
	}

	public void setPappName(String pappName) {
		this.pappName = pappName;
	}

	public String getSarName() {
		return sarName;
	}

	public void setSarName(String sarName) {
		this.sarName = sarName;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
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

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	public long getReceiptDate() {
		return receiptDate;
	}

	public void setReceiptDate(long receiptDate) {
		this.receiptDate = receiptDate;
	}
}
