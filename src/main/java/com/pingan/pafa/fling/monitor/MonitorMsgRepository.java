/*
 * Declares a callback that receives one MonitorMsgDTO and may throw any Exception.
 */
package com.pingan.pafa.fling.monitor;

import com.pingan.pafa.fling.monitor.dtos.MonitorMsgDTO;

public interface MonitorMsgRepository {
	public void onMessage(MonitorMsgDTO message) throws Exception;
}
