/*
 * Serializable command message with bean accessors. It names a target application and optionally a
 * SAR within it, the action to run, an optional list of instance IPs allowed to execute it, and a
 * send time in milliseconds. All fields are plain mutable properties, and the class itself checks
 * none of their values.
 */
package com.pingan.pafa.fling.msg;

import java.io.Serializable;
import java.util.List;

/**
 * Fling指令(以JSON存于pizza的fling组): 对PApp或其SAR执行startup/shutdown/restartup/echo.
 */
public class FlingCommandMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 指令ID */
	private String rid;

	/** 目标PApp */
	private String pappName;

	/** papp或sar */
	private String targetType;

	/** targetType为sar时的目标SAR */
	private String sarName;

	/** startup,shutdown,restartup,echo */
	private String actionType;

	/** 只由这些IP的实例执行,为空时不限 */
	private List<String> limitIps;

	/** 发出时间(毫秒),不大于0时不校验 */
	private long timestamp;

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

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getSarName() {
		return sarName;
	}

	public void setSarName(String sarName) {
		this.sarName = sarName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public List<String> getLimitIps() {
		return limitIps;
	}

	public void setLimitIps(List<String> limitIps) {
		// The list is stored as given, not copied, so later changes made by the caller show
		// through getLimitIps.
		this.limitIps = limitIps;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
