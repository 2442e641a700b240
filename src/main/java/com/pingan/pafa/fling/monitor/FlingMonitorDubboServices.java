/*
 * Declares one call that sends a MonitorMsgDTO and returns nothing.
 */
package com.pingan.pafa.fling.monitor;

import com.pingan.pafa.fling.monitor.dtos.MonitorMsgDTO;

public interface FlingMonitorDubboServices {
	public void sendMonitorMsg(MonitorMsgDTO monitorMsg);
}
