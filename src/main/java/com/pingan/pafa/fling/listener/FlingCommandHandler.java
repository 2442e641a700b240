/*
 * Runs one fling command against the local PApp or one of its SAR containers and reports the
 * outcome as a receipt. handle chooses the path by targetType. Each per-target method maps
 * actionType (startup, shutdown, restartup, echo) to PApp calls and picks a response code.
 * sendReceiptMsg builds a FlingReceiptMsg, waits a host-dependent delay and writes it as JSON into
 * the fling_receipt Pizza group under the command's rid. Codes used: 0 success, 1 a PApp-level
 * call that did not succeed, 2 a SAR-level call that did not succeed, 9 an exception, a missing
 * SAR or a stopped PApp.
 */
package com.pingan.pafa.fling.listener;

import com.alibaba.fastjson.JSONObject;
import com.pingan.pafa.common.utils.InstanceSystemPropertyUtils;
import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.fling.FlingCommand;
import com.pingan.pafa.fling.msg.FlingCommandMsg;
import com.pingan.pafa.fling.msg.FlingReceiptMsg;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.sar.SARContainer;
import com.pingan.pafa.pizza.Pizza;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlingCommandHandler {
	protected Log logger = LogFactory.getLog(getClass());

	private PApp papp;

	/**
	 * When false, receipts are still built but only logged as skipped; nothing is written to
	 * Pizza.
	 */
	private boolean receiptEnable = true;

	public FlingCommandHandler() {
		this.papp = PApp.getInstance();
	}

	public FlingCommandHandler(PApp papp, boolean receiptEnable) {
		this.papp = papp;

		this.receiptEnable = receiptEnable;
	}

	/**
	 * Unknown target types are only logged, so no receipt is sent for them.
	 */
	public void handle(FlingCommandMsg cmd, String instanceIp) {
		if ("papp".equals(cmd.getTargetType())) {
			sendReceiptMsgForPapp(cmd, instanceIp);
		} else if ("sar".equals(cmd.getTargetType()))
			sendReceiptMsgForSar(cmd, instanceIp);
		else
			logger.error("Error targetType=" + cmd.getTargetType());
	}

	protected void sendReceiptMsgForSar(FlingCommandMsg cmd, String instanceIp) {
		String sarName = cmd.getSarName();
		// A blank sarName is rejected without any receipt. The trimmed name is used for the PApp
		// calls below, while the receipt copies the untrimmed cmd.getSarName().
		if ((sarName == null) || ((sarName = sarName.trim()).length() == 0)) {
			logger.error("sarName required");
			return;
		}
		// SAR actions need a running PApp; otherwise code 9 is returned before any action is
		// tried.
		if (!this.papp.isRunning()) {
			sendReceiptMsg(cmd, instanceIp, "9", "Papp shutdowned.");
			return;
		}
		try {
			if ("startup".equals(cmd.getActionType())) {
				// An already running SAR counts as success without calling startup again; code 2
				// is sent only when a startup was attempted and returned false.
				if ((!this.papp.isRunning(sarName)) && (!this.papp.startup(sarName)))
					sendReceiptMsg(cmd, instanceIp, "2", "failure.");
				else
					sendReceiptMsg(cmd, instanceIp, "0", "success");
			} else if ("shutdown".equals(cmd.getActionType())) {
				if (this.papp.shutdown(sarName))
					sendReceiptMsg(cmd, instanceIp, "0", "success");
				else
					sendReceiptMsg(cmd, instanceIp, "2", "failure.");
			} else if ("restartup".equals(cmd.getActionType())) {
				// Any failure from shutdown is swallowed so an already stopped SAR still gets
				// started; only the startup result decides the code.
				try {
					this.papp.shutdown(sarName);
				}catch (Throwable tb) {
				}
				if (this.papp.startup(sarName))
					sendReceiptMsg(cmd, instanceIp, "0", "success");
				else
					sendReceiptMsg(cmd, instanceIp, "2", "failure.");
			} else if ("echo".equals(cmd.getActionType())) {
				// A null container is reported as code 9 NotExists; otherwise the code reflects
				// whether the SAR is running now.
				SARContainer sar = this.papp.getSARContainer(sarName, false);
				if (sar == null)
					sendReceiptMsg(cmd, instanceIp, "9", "NotExists");
				else if (sar.isRunning())
					sendReceiptMsg(cmd, instanceIp, "0", "success");
				else
					sendReceiptMsg(cmd, instanceIp, "2", "failure.");
			}else {
				// Unknown actions are only logged and get no receipt.
				logger.error("Error actionType=" + cmd.getActionType());
			}
		} catch (Throwable tb) {
			// Any Throwable from the actions becomes a code 9 receipt whose message carries the
			// exception text and stack trace.
			sendReceiptMsg(cmd, instanceIp, "9", exceptionToString(tb));
		}
	}

	protected void sendReceiptMsgForPapp(FlingCommandMsg cmd, String instanceIp) {
		try {
			if ("startup".equals(cmd.getActionType())) {
				// As for SARs, an already running PApp reports success; code 1 is sent only when
				// startup was tried and returned false.
				if ((!this.papp.isRunning()) && (!this.papp.startup())){
					sendReceiptMsg(cmd, instanceIp, "1", "Papp startuped.");
				}else
					sendReceiptMsg(cmd, instanceIp, "0", "success");
			} else if ("shutdown".equals(cmd.getActionType())) {
				if (this.papp.shutdown())
					sendReceiptMsg(cmd, instanceIp, "0", "success");
				else
					sendReceiptMsg(cmd, instanceIp, "1", "papp shutdowned.");
			} else if ("restartup".equals(cmd.getActionType())) {
				try {
					this.papp.shutdown();
				}catch (Throwable tb) {
				}
				// Only this startup result decides the code; the swallowed shutdown above lets a
				// stopped PApp restart.
				if (this.papp.startup())
					sendReceiptMsg(cmd, instanceIp, "0", "success");
				else
					sendReceiptMsg(cmd, instanceIp, "1", "papp startuped.");
			} else if ("echo".equals(cmd.getActionType())) {
				// Echo reports the current state only: 0 when running, 1 otherwise.
				boolean isRunning = this.papp.isRunning();
				if (isRunning)
					sendReceiptMsg(cmd, instanceIp, "0", "Startuped");
				else
					sendReceiptMsg(cmd, instanceIp, "1", "Shutdonwed.");
			} else {
				this.logger.error("Error actionType=" + cmd.getActionType());
			}
		} catch (Throwable tb) {
			sendReceiptMsg(cmd, instanceIp, "9", exceptionToString(tb));
		}
	}

	/**
	 * Puts the message on its own first line, followed by the full stack trace; a null message
	 * appears as the text null.
	 */
	private String exceptionToString(Throwable th) {
		StringWriter stringOut = new StringWriter();
		PrintWriter out = new PrintWriter(stringOut);
		out.write(th.getMessage() + "\n");
		th.printStackTrace(out);
		return stringOut.toString();
	}

	/**
	 * Copies the identifying fields from the command, especially rid, so the receipt can be
	 * matched to it, and stamps it with the local time and this instance's ip and name.
	 */
	private void sendReceiptMsg(FlingCommandMsg cmd, String instanceIp, String responseCode,
			String responseMsg) {
		FlingReceiptMsg msg = new FlingReceiptMsg();
		msg.setActionType(cmd.getActionType());

		msg.setPappName(cmd.getPappName());

		msg.setReceiptDate(System.currentTimeMillis());

		msg.setInstanceIp(instanceIp);

		msg.setInstanceName(InstanceSystemPropertyUtils.getInstanceName());

		msg.setRid(cmd.getRid());
		msg.setSarName(cmd.getSarName());
		msg.setTargetType(cmd.getTargetType());
		msg.setResponseCode(responseCode);
		msg.setResponseMsg(responseMsg);
		if (this.receiptEnable) {
			String msgString = JSONObject.toJSONString(msg);
			try {
				// delay derived from the local address hash, 0 to 950 ms
				int baseTime = 20;
				int intValue = PNetUtils.getLocalAddress().hashCode();
				// Math.abs of the hash modulo 20 gives a slot from 0 to 19, multiplied by 50 ms.
				// For example, a hash of -1234 gives 1234 % 20 = 14, which is a wait of 700 ms.
				// Instances on different hosts that handle the same command therefore write at
				// different moments.
				long waitTime = Math.abs(intValue) % baseTime * 50;
				if (logger.isInfoEnabled())
					logger.info("InstanceIp=" + instanceIp + ",intValue=" + intValue + ",Receipt waitTime=" + waitTime);

				Thread.sleep(waitTime);

				// Written under the command's rid as the key, so all instances answering one
				// command use the same key.
				Pizza.getManager().set(FlingCommand.PIZZA_GROUP_FLING_RECEIPT_NAME,
						msg.getRid(), msgString);
				if (this.logger.isInfoEnabled())
					this.logger.info("Receipt result for cmd=" + msgString);
			} catch (Throwable tb) {
				// Failures in the address lookup, the sleep or the Pizza write are logged rather
				// than thrown, so the caller never sees them.
				if (this.logger.isErrorEnabled())
					this.logger.error("Receipt error for cmd<"
							+ msgString + ">,cause:" + tb.getMessage(), tb);
			}
		} else if (this.logger.isInfoEnabled())
			this.logger.info("Not send receipt msg,cause receiptEnable="
					+ this.receiptEnable);
	}

	public PApp getPapp() {
		return papp;
	}

	public void setPapp(PApp papp) {
		this.papp = papp;
	}

	public boolean isReceiptEnable() {
		return receiptEnable;
	}

	public void setReceiptEnable(boolean receiptEnable) {
		this.receiptEnable = receiptEnable;
	}
}
