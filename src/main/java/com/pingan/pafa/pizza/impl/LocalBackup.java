/*
 * Writes configuration values asynchronously to files under a local backup directory. Callers
 * enqueue items with pushItem. A daemon thread started by the constructor drains the shared queue
 * roughly every five seconds and calls persist for each item, which writes, overwrites or deletes
 * <root>/<group>/<key>. shutdown makes the thread stop after its current pass and discards any
 * items still queued.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地备份器，默认有1000容量队列将配置内容持久化到本地指定目录中.<br>
 * 
 * =======================================================<br>
 * 功能：  <br>
 *     将paconfigs配置中心上所有配置持久化本地  <br>
 * =======================================================<br>
 *     
 * 特点:  <br>
 *     持久化线程每5秒轮询一次队列并持久化;<br>
 *     支持所有配置组同步( xml, properties, ts, groovy等文本格式持久化以及lib、zip为base64反序列化后持久化)  
 *               
 *          
 * 备份位置:  <br>
 *     优先指定系统属性{@link System#getProperty(String)} <pafa.log.home>，若无则在连接用户的主目录:<br>
 *     {@link System#getProperty(String)} <user.home>/<appName>，其下为 /pizza_backup/paconfigs
 */

public class LocalBackup {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Unbounded concurrent queue shared by callers and the persist thread; the size cap is applied
	 * only in pushItem.
	 */
	private final ConcurrentLinkedQueue<PizzaItem> itemQueue = new ConcurrentLinkedQueue<PizzaItem>();
	
	/**队列最大记录数*/
	private int maxQueueSize = 1000;

	/**持久化线程*/
	private PersistThread persistThread;

	private File rootDirectory;

	/**
	 * 构造器.
	 */
	public LocalBackup() {
		this.init();
	}
	
	protected void init() {
		this.rootDirectory = resolveLocalRootFile();
		persistThread = new PersistThread();
		persistThread.start();
	}
	
     /**
      * 放入一个项目项.
      */
	public void pushItem(PizzaItem item) {
		// Items are dropped with a warning only once the queue already holds more than
		// maxQueueSize, so it can reach 1001 entries. ConcurrentLinkedQueue.size walks the whole
		// queue on every call.
		if (this.itemQueue.size() > this.maxQueueSize) {
		    logger.warn("★★★★★Queue size>" + this.maxQueueSize);
			return;
		}
		this.itemQueue.add(item);
	}

    /**
     * 持久化本地项目.
     */
	public void persist(PizzaItem item) {
        File file = new File(rootDirectory, item.getGroup() + "/" + item.getKey());
        String content = item.getContent();
        // Null or empty content means the entry is gone, so the backup file is removed rather than
        // written as an empty file.
        if (content == null || content.length() == 0) {
            // 删除文件
            if(file.exists() && !file.delete()){
            	throw new PizzaException("File:" + file + " delete failure,privliege error for user=" + System.getProperty("user.name"));
            }
        } else {// 覆盖文件
        	try {
				file.getParentFile().mkdirs();
				if (!file.exists()) {
					file.createNewFile();
				}
				String group = item.getGroup();
				// lib and zip contents arrive Base64-encoded, the same form LocalPizzaManager.get
				// returns, so they are decoded back to raw bytes before writing.
				if ("lib".equals(group) || "zip".equals(group)) {
				    byte[] bytes = Base64.decodeBase64(content);
					FileUtils.writeByteArrayToFile(file, bytes, false);
				} else {
					FileUtils.write(file, content, Pizza.getCharset().name(), false);
				}
			} catch (IOException e) {
				throw new PizzaException("File:" + file + " io error,privliege error for user=" + System.getProperty("user.name") 
				                           + ",cause:" +e.getMessage(), e);
			}
        }
    }

	/**
	 * 私有化持久化线程
	 */
	private class PersistThread extends Thread {
		private volatile boolean running = true;

		public PersistThread() {
			super.setDaemon(true);
			super.setName("t_pizza_local_persist");
		}

		@Override
		public void run() {
			// running is checked in both loops, so shutdown ends the thread after the current
			// item, or after the sleep if the queue is idle.
			while (running) {
				try {
					PizzaItem msg = null;
					while (running && (msg = itemQueue.poll()) != null) {
						persist(msg);
					}
				} catch (Throwable t) {
					logger.warn("Failed to persist, cause: " + t.getMessage());
				}
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
				}
			}
		}

		public void shutdown() {
			running = false;
		}
	}

	/**
	 * The root is pafa.log.home when it is set and non-blank, otherwise user.home/<appName>, with
	 * /pizza_backup/paconfigs appended. For example, pafa.log.home=/data/logs gives
	 * /data/logs/pizza_backup/paconfigs.
	 */
	public File resolveLocalRootFile() {
		String config_dir = System.getProperty("pafa.log.home");
		if (config_dir == null || (config_dir = config_dir.trim()).length() == 0) {
			config_dir = System.getProperty("user.home");
			config_dir = config_dir + "/" + Pizza.getAppName();
		}
		config_dir = config_dir + "/pizza_backup/paconfigs";

		File rootDirectory = new File(config_dir);
		rootDirectory.mkdirs();
		if (!rootDirectory.exists()) {
			throw new PizzaException("Directory:" + config_dir + " created failure,privliege error for user=" + System.getProperty("user.name"));
		}
		if (!rootDirectory.isDirectory()) {
			throw new PizzaException("Directory:" + config_dir + "  not be directory.");
		}

		if (logger.isInfoEnabled()) {
			logger.info("PizzaLocalBackup directory:" + rootDirectory);
		}
		return rootDirectory;
	}

	/**
	 * Only flags the thread to stop, without interrupting its sleep. Queued items that have not
	 * been written yet are cleared and lost.
	 */
	public void shutdown() {
		if (persistThread != null) {
			PersistThread thread = persistThread;
			persistThread = null;
			thread.shutdown();
		}
		if (itemQueue != null) {
			itemQueue.clear();
		}
	}

	
}
