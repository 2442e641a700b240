/*
 * Declares how commands are sent and stale listener keys are cleared, and names the Pizza config
 * groups used for commands ("fling") and for their receipts ("fling_receipt").
 */
package com.pingan.pafa.fling;

import com.pingan.pafa.fling.msg.FlingCommandMsg;

public interface FlingCommand {
	public static final String PIZZA_GROUP_FLING_NAME="fling";
	public static final String PIZZA_GROUP_FLING_RECEIPT_NAME="fling_receipt";
	/**
	 * 发送指令,返回指令ID
	 * @param cmd
	 * @return
	 */
	public String send(FlingCommandMsg cmd);
	/**
	 * 清除过期的Listener Key
	 */
	public void clearExpiredListeners();
}
