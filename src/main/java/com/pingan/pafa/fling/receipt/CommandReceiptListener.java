/*
 * Parses a config-change value as JSON into a FlingReceiptMsg and passes it to the receiptor given
 * at construction, logging the message at info level first.
 */
package com.pingan.pafa.fling.receipt;

import com.alibaba.fastjson.JSONObject;
import com.garnonia.pafa.biz.services.BaseServices;
import com.pingan.pafa.fling.FlingCommandReceiptor;
import com.pingan.pafa.fling.msg.FlingReceiptMsg;
import com.pingan.pafa.pizza.ConfigChangedListener;

public class CommandReceiptListener extends BaseServices implements
		ConfigChangedListener {

	private FlingCommandReceiptor receiptor;

	public CommandReceiptListener(FlingCommandReceiptor receiptor) {
		this.receiptor = receiptor;
	}

	@Override
	public void handleConfigChange(String configValue) {
		// Null or empty values are skipped silently.
		if (configValue == null || configValue.length() == 0) {
			return;
		}
		try {
			FlingReceiptMsg receiptMsg = JSONObject.parseObject(configValue,
					FlingReceiptMsg.class);
			receipt(receiptMsg);
		} catch (Throwable e) {
			logger.error("Receipt error,\n" + configValue + "\n,cause:"
					+ e.getMessage());
		}
	}

	public void receipt(FlingReceiptMsg receiptMsg) {
		if (logger.isInfoEnabled()) {
			logger.info("Command receipt=" + JSONObject.toJSONString(receiptMsg));
		}
		receiptor.receipt(receiptMsg);
	}
}
