/*
 * Serves configuration read-only from a local directory tree, where each entry is the file
 * <root>/<group>/<key>. init turns a URL into a root location on either the classpath or the
 * filesystem, and fails unless that location resolves to an existing directory. get returns text
 * in Pizza's charset, Base64 for the lib and zip groups, and null for a missing file. Write and
 * search operations throw, and listener calls have no effect.
 */
package com.pingan.pafa.pizza.impl;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.PizzaManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.util.ResourceUtils;

/**
 * <type:local>本地文件配置管理器.
 * 
 * <pre>
 * 说明：本地配置处理器。   
 * 注意：  
 *    (1)本地模式,从本地指定根目录(默认为根目录名 Pizza.getRootName())读取配置文件;
 *    (2)本地模式只读,不支持新增、修改、删除、搜索配置;
 *    (3)lib、zip组的文件内容以base64编码返回;
 *    
 * </Pre>
 */
public class LocalPizzaManager implements PizzaManager {

	/** 文件资源. */
	private File rootFile;

	@Override
	public void init(PURL url) {

		// 默认目录
		String rootLocation = url.getPath();
		String host = url.getHost();
		// A classpath protocol uses the path as given, without appending the root name, so a path
		// of /cfg gives classpath:/cfg.
		if ("classpath".equals(url.getProtocol())) {
			if (rootLocation == null) {
				rootLocation = "";
			}
			rootLocation = ResourceUtils.CLASSPATH_URL_PREFIX + rootLocation;
		} else if ((host == null && rootLocation == null) || ResourceUtils.CLASSPATH_URL_PREFIX.equals(host)) {
			if (rootLocation == null) {
				rootLocation = ResourceUtils.CLASSPATH_URL_PREFIX + Pizza.getRootName();
			} else if (!rootLocation.endsWith(Pizza.getRootName()) && !rootLocation.endsWith(Pizza.getRootName() + "/")) {
				rootLocation = ResourceUtils.CLASSPATH_URL_PREFIX + rootLocation + "/" + Pizza.getRootName();
			} else {
				rootLocation = ResourceUtils.CLASSPATH_URL_PREFIX + rootLocation;
			}
		} else {
			// Otherwise the location is a filesystem path and the host, if any, becomes its
			// leading segment. Host data with path cfg gives data/cfg/<root name>; with no host
			// the result is /cfg/<root name>.
			host = (host == null ? "/" : host + "/");
			if (rootLocation == null || (rootLocation = rootLocation.trim()).length() == 0) {
				rootLocation = host + Pizza.getRootName();
			} else if (!rootLocation.endsWith(Pizza.getRootName()) && !rootLocation.endsWith(Pizza.getRootName() + "/")) {
				rootLocation = host + rootLocation + "/" + Pizza.getRootName();
			} else {
				rootLocation = host + rootLocation;
			}
		}

		try {

			System.out.println("Pizza root location=" + rootLocation);

			// ResourceUtils.getFile resolves a classpath: location only when the resource lives in
			// the file system; otherwise it throws FileNotFoundException, which is wrapped below.
			rootFile = ResourceUtils.getFile(rootLocation);

			System.out.println("Pizza root location AbsolutePath=" + rootFile.getAbsolutePath());

			if (!rootFile.exists() || !rootFile.isDirectory()) {
				throw new FileNotFoundException("File<" + rootFile.getAbsolutePath() + "> not be directory or not exists.");
			}
		} catch (FileNotFoundException e) {
			throw new PizzaException("Local pizza manager url error<" + url + "> error:" + e.getMessage(), e);
		}
	}

	@Override
	public boolean exists(String group, String key) {
		File file = new File(rootFile, group + "/" + key);
		return file.exists() && file.isFile();
	}

	@Override
	public String get(String group, String key) {
		// Binary groups are returned as Base64 so that every value can travel as a String;
		// LocalBackup decodes them the same way.
		if ("lib".equals(group) || "zip".equals(group)) {
			byte[] bytes = null;
			File file = new File(rootFile, group + "/" + key);
			if (file.exists() && file.isFile()) {
				try {
					bytes = FileUtils.readFileToByteArray(file);
				} catch (IOException e) {
					throw new PizzaException("Read file<" + file.getAbsolutePath() + "> error for config<" + group + "/" + key + "> :" + e.getMessage(), e);
				}
			}
			if (bytes == null) {
				return null;
			}
			return Base64.encodeBase64String(bytes);
		} else {
			String configValue = null;
			File file = new File(rootFile, group + "/" + key);
			if (file.exists() && file.isFile()) {
				try {
					configValue = FileUtils.readFileToString(file, Pizza.getCharset().name());
				} catch (IOException e) {
					throw new PizzaException("Read file<" + file.getAbsolutePath() + "> error for config<" + group + "/" + key + "> :" + e.getMessage(), e);
				}
			}
			return configValue;
		}
	}

	@Override
	public boolean add(String group, String key, String value) {
		throw new UnsupportedOperationException("Not supported add config by local");
	}

	/**
	 * Local files are not watched, so registering a listener has no effect and no change callbacks
	 * arrive.
	 */
	@Override
	public void setListener(String group, String key, ConfigChangedListener listener) {
	}

	@Override
	public boolean removeListener(String group, String key, ConfigChangedListener listener) {
		return true;
	}

	@Override
	public boolean del(String group, String key) {
		throw new UnsupportedOperationException("Not supported del config by local");
	}

	@Override
	public void shutdown() {
	}

	@Override
	public boolean removeListener(String group, String key) {
		return false;
	}

	@Override
	public String toString() {
		// Falls back to a fixed text when rootFile is unset, for example before init.
		try {
			return rootFile.toURI().toString();
		} catch (Exception e) {
			return "Local://";
		}
	}

	@Override
	public List<String> searchKeys(String group, String likeKey, int beginIndex, int maxRecords) {
		throw new UnsupportedOperationException("Not supported searchKeys config by local");
	}

	@Override
	public void set(String group, String key, String value) {
		throw new UnsupportedOperationException("Not supported set config by local");
	}

}
