/*
 * Receives fling commands pushed through the Pizza fling config group under this app's key and
 * runs each one asynchronously on a fixed thread pool. onChanged parses the JSON value into a
 * FlingCommandMsg. It drops the command unless it names this app, has a new rid, has a timestamp
 * within five minutes of local time and, when limitIps is set, lists this instance's ip. Commands
 * that pass go to a FlingCommandHandler. The pool and the handler are created on first use under
 * one lock, and destroy shuts the pool down.
 */
package com.pingan.pafa.fling.listener;

import com.alibaba.fastjson.JSONObject;
import com.garnonia.pafa.utils.MDCUtil;
import com.pingan.pafa.common.utils.InstanceSystemPropertyUtils;
import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.fling.FlingCommand;
import com.pingan.pafa.fling.msg.FlingCommandMsg;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.pizza.BaseConfigListener;
import com.pingan.pafa.pizza.Pizza;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FlingCommandListener extends BaseConfigListener {

	/**
	 * Passed to the handler only when the handler is first created, so changes made after the
	 * first accepted command have no effect.
	 */
	private boolean receiptEnable = true;
	private volatile ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Used as both core and maximum pool size; read only when the pool is first created.
	 */
	private int listenThreadSize = 3;
	private static final long VALID_TIME = 5 * 60 * 1000;// 5分钟
	private final Lock lock = new ReentrantLock();
	/**
	 * Only the most recently accepted rid is kept, so a rid that comes back after a different
	 * command is accepted again.
	 */
	private volatile String lastRid;
	private FlingCommandHandler handler;

	/**
	 * Sets up the base listener for the fling group, keyed by the app name, with startup loading
	 * off, dynamic config on and the key not required to exist.
	 */
	public FlingCommandListener() {
		super();
		this.setConfigGroup(FlingCommand.PIZZA_GROUP_FLING_NAME);

		this.setLoadOnStatup(false);
		this.setDynamicConfig(true);
		this.setConfigRequiredExists(false);
		this.setConfigKey(Pizza.getAppName());

	}

	@Override
	protected void onChanged(String configValue) {
		if (configValue == null || (configValue = configValue.trim()).length() == 0) {
			return;
		}
		if (this.logger.isInfoEnabled()) {
			this.logger.info("Receive fling cmd=" + configValue);
		}
		// A value that is not valid JSON makes parseObject throw out of onChanged.
		final FlingCommandMsg cmd = JSONObject.parseObject(configValue, FlingCommandMsg.class);
		// getAppName returns the config key, so only commands addressed to the key being watched
		// are run.
		if (!this.getAppName().equals(cmd.getPappName())) {
			this.logger.error("Command target papp=" + cmd.getPappName() + " not equals for current papp=" + this.getAppName());
			return;
		}
		// lastRid is updated here, before the timestamp and ip checks, so a command rejected by
		// those checks still counts as seen.
		if (!this.checkLastRid(cmd)) {
			return;// rid不能重复
		}
		if (!checkTimestamp(cmd)) {
			return;
		}

		String instanceIp = InstanceSystemPropertyUtils.getInstanceIP();
		if (instanceIp == null) {
			// Falls back to the local host address when no instance ip property is set.
			instanceIp = PNetUtils.getLocalHost();
		}

		if (!checkInstanceIp(cmd, instanceIp)) {
			return;
		}

		// Double-checked creation: the volatile field lets the unlocked read see a fully built
		// pool, and the second check under the lock stops two first commands from each creating a
		// pool. The queue is unbounded, so extra commands wait instead of being rejected.
		if (threadPoolExecutor == null) {
			try {
				lock.lock();
				if (threadPoolExecutor == null) {
					threadPoolExecutor = new ThreadPoolExecutor(listenThreadSize, listenThreadSize, 0,
							TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				}
			} finally {
				lock.unlock();
			}
		}
		if (handler == null) {
			try {
				lock.lock();
				if (handler == null) {
					// Built once with the PApp singleton and the receiptEnable value current at
					// that moment.
					handler = new FlingCommandHandler(PApp.getInstance(), receiptEnable);
				}
			} finally {
				lock.unlock();
			}
		}
		// A final copy is needed because the anonymous Runnable captures the local variable.
		final String _ip = instanceIp;
		threadPoolExecutor.execute(new Runnable() {
			public void run() {
				MDCUtil.set();
				try {
					handler.handle(cmd, _ip);
				} finally {
					// Runs in finally, so it is cleared even when handle throws.
					MDCUtil.clear();
				}
			}

		});
	}

	protected boolean checkLastRid(FlingCommandMsg cmd) {
		// Accepts when no rid has been seen yet or the rid differs; a null rid after a non-null
		// one is accepted and stored.
		if (lastRid == null || !lastRid.equals(cmd.getRid())) {
			lastRid = cmd.getRid();
			return true;
		}
		this.logger.error("Command target papp=" + cmd.getPappName() + " rid=" + lastRid + " repeated.");
		return false;
	}

	protected boolean checkInstanceIp(FlingCommandMsg cmd, String instanceIp) {
		List<String> limitIps = cmd.getLimitIps();
		// A null or empty limitIps accepts every instance; otherwise the instance ip must equal
		// one entry exactly.
		if (limitIps != null && limitIps.size() > 0) {
			boolean matched = false;

			for (String limitIp : limitIps) {
				if (instanceIp.equals(limitIp)) {
					matched = true;
					if (this.logger.isInfoEnabled()) {
						this.logger.info("Local instance ip=" + instanceIp + " matched for cmd=" + cmd.getRid() + ".");
					}
					break;
				}
			}

			if (!matched) {
				this.logger.warn("Local instance ip=" + instanceIp + " not matched for cmd=" + cmd.getRid()
						+ " by limitIPs=" + limitIps);
				return false;
			}
		}
		return true;
	}

	protected boolean checkTimestamp(FlingCommandMsg cmd) {
		long timestamp = cmd.getTimestamp();
		// A timestamp of zero or less skips the check. Example: at a local time of 1,000,000 ms,
		// timestamps from 700,000 to 1,300,000 are accepted and anything outside is rejected.
		if (timestamp > 0) {
			long local = System.currentTimeMillis();
			if (timestamp < (local - VALID_TIME) || timestamp > (local + VALID_TIME)) {
				// 超过五分钟
				DateFormat df = DateFormat.getDateTimeInstance();
				this.logger.error("Command target papp=" + cmd.getPappName() + " timestamp erorr, command time="
						+ df.format(new Date(timestamp)) + ", local time=" + df.format(new Date(local)));
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onStatupLoad(String configValue) {
		
	}

	@Override
	public void destroy() {
		try {
			super.destroy();
			// shutdown lets queued commands finish. The field is then cleared, so a later command
			// would build a new pool.
			if(threadPoolExecutor!=null){
				threadPoolExecutor.shutdown();
				threadPoolExecutor=null;
			}
		} catch (Exception ex) {
			this.logger.error(ex.getMessage(), ex);
		}
	}
	
	

	/**
	 * App name and config key are one value, so setAppName replaces the key set in the
	 * constructor.
	 */
	public String getAppName() {
		return this.getConfigKey();
	}

	public void setAppName(String appName) {
		this.setConfigKey(appName);
	}

	public boolean isReceiptEnable() {
		return receiptEnable;
	}

	public void setReceiptEnable(boolean receiptEnable) {
		this.receiptEnable = receiptEnable;
	}
}
