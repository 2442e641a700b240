/*
 * Single-method callback contract that consumes FlingReceiptMsg results.
 */
package com.pingan.pafa.fling;

import com.pingan.pafa.fling.msg.FlingReceiptMsg;

public interface FlingCommandReceiptor {
	/**
	 * 接受目标任务的指令处理回执
	 * @param cmd
	 */
	public void receipt(FlingReceiptMsg cmd);
}
