/*
 * HTTP client for an ivy repository server that downloads ivy.xml descriptors and artifact files
 * over GET, using one pooled Apache HttpClient. The server URL comes from the setter or, in
 * afterPropertiesSet, from the pafa.ivy.server.url system property. The client, its pool and the
 * request config are built lazily on the first download and torn down in destroy. downloadIvyXml
 * tries the libs tree and falls back to his-libs, recording that choice in the dependency so that
 * downloadArtifact fetches the jars from the same tree.
 */
package com.pingan.pafa.papp.ivy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class IvyHttpClientBean implements InitializingBean, DisposableBean {
	
	private static final String SERVER_URL_PROPERTY_NAME = "pafa.ivy.server.url";
	
	private static final String DEF_SERVER_URL = "";

	private int connTimeout = 30000;
	/**
	 * Passed to the pool as the connection time-to-live in milliseconds; HttpClient treats a
	 * non-positive value as no expiry.
	 */
	private int connIdleTimeout = -1;
	private boolean connStaleCheck;
	private int readTimeout = 30000;
	private int maxConnsPerHost = 100;
	
	private String serverURL;

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Volatile because getHttpClient publishes it with double-checked locking.
	 */
	private volatile CloseableHttpClient httpClient;

	private volatile PoolingHttpClientConnectionManager clientConnectionManager;

	private volatile RequestConfig requestConfig;

	/**
	 * An explicitly set URL wins; only a null one is filled from the system property or the
	 * default.
	 */
	public void afterPropertiesSet() throws Exception {
		String serverURL = this.getServerURL();
		if (serverURL == null) {
			serverURL = System.getProperty(SERVER_URL_PROPERTY_NAME, DEF_SERVER_URL);
			this.setServerURL(serverURL);
		}
	}

	/**
	 * Built once under the bean's lock. The URL is validated here on first use, so a bad URL fails
	 * the first download with IllegalArgumentException and leaves httpClient null for a retry.
	 */
	protected CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			synchronized (this) {
				if (httpClient == null) {
					if (logger.isInfoEnabled()) {
						logger.info("Init httpclient for Ivy=" + serverURL);
					}
					try {
						new URL(this.serverURL);
					} catch (MalformedURLException exception) {
						throw new IllegalArgumentException("IvyServerURL<" + serverURL + "> not be URL", exception);
					}
					clientConnectionManager = new PoolingHttpClientConnectionManager(getConnIdleTimeout(),
							TimeUnit.MILLISECONDS);
					clientConnectionManager.setDefaultMaxPerRoute(this.getMaxConnsPerHost());
					// Stored in a field rather than on the client; download applies it to each
					// request after calling this method.
					requestConfig = RequestConfig.custom().setConnectTimeout(this.getConnTimeout())
							.setStaleConnectionCheckEnabled(this.isConnStaleCheck())
							.setSocketTimeout(this.getReadTimeout()).build();
					httpClient = HttpClients.custom().setConnectionManager(clientConnectionManager).build();
				}
			}
		}
		return httpClient;
	}

	protected byte[] downloadIvyXml(IvyDependencyDTO dependency) {
		// The nanosecond suffix gives each request URL a distinct query string, and both attempts
		// share the same value.
		long time = System.nanoTime();
		// For organization o, module m and revision 1 this is serverURL + "/libs/o/m/1/ivy.xml?t="
		// + time.
		String url = this.getServerURL() + "/libs/" + dependency.getOrganization() + "/"
				+ dependency.getModule() + "/" + dependency.getRevision() + "/ivy.xml?t=" + time;
		try {
			byte[] fileContent = download(url, true);
			// Null means the libs request got a status of 300 or more. The his-libs retry passes
			// false, so a second miss throws.
			if (fileContent == null) {
				// 未找到时从历史库目录下载
				url = this.getServerURL() + "/his-libs/" + dependency.getOrganization() + "/"
						+ dependency.getModule() + "/" + dependency.getRevision() + "/ivy.xml?t=" + time;
				// Only the fallback sets contentPath here; downloadArtifact builds its URL from
				// it.
				dependency.setContentPath("/his-libs");
				fileContent = download(url, false);
			}
			return fileContent;
		} catch (Throwable th) {
			throw new IvyClientException("Download ivy xml:" + url + " error, cause :" + th.getMessage(), th);
		}
	}

	/**
	 * Returns the full body or throws. With failureable true, a status of 300 or more returns null
	 * instead. A missing entity or an empty body throws even then, and a missing status line
	 * counts as success.
	 */
	private byte[] download(String url, boolean failureable) throws Exception {
		InputStream input = null;
		CloseableHttpResponse response = null;
		try {
			HttpGet request = new HttpGet(url);
			// Must run before setConfig below, since this call is what first assigns
			// requestConfig.
			CloseableHttpClient client = getHttpClient();
			request.setConfig(requestConfig);
			response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status != null && status.getStatusCode() >= 300) {
				if (failureable) {
					return null;
				}
				throw new HttpException("Did not receive successful HTTP response: status code = "
						+ status.getStatusCode() + ", status message = [" + status.getReasonPhrase() + "]");
			}
			ByteArrayOutputStream bytesOutput = null;
			HttpEntity entity = response.getEntity();
			input = (entity == null ? null : entity.getContent());
			byte[] content = null;
			if (input != null) {
				bytesOutput = new ByteArrayOutputStream(4 * 1024);
				IOUtils.copy(input, bytesOutput);
				content = bytesOutput.toByteArray();
			}
			if (content == null || content.length == 0) {
				throw new HttpException("Content is empty.");
			}
			if (logger.isInfoEnabled()) {
				logger.info("HttpClientDownload completed, url =" + url + ", fileSize=" + content.length + " bytes");
			}
			return content;
		} finally {
			if (input != null) {
				input.close();
			}
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Writes one artifact into toDirectory, replacing any file of that name, and returns that
	 * file.
	 */
	protected File downloadArtifact(IvyDependencyDTO dependency, String artifactName, File toDirectory) {
		File file = new File(toDirectory, artifactName);
		String absFileName = file.getAbsolutePath();
		// Checked before the delete, so a name like ../x.jar can neither remove nor create
		// anything outside toDirectory.
		if (!isInsideDirectory(file, toDirectory)) {
			throw new IvyClientException("Artifact file<" + absFileName + "> not in directory<"
					+ toDirectory.getAbsolutePath() + ">");
		}
		file.delete();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("CreateNewFile=" + absFileName);
			}
			boolean result = file.createNewFile();
			if (!result) {
				throw new IOException(" create file failure.");
			}
		} catch (IOException e) {
			throw new IvyClientException("Create new file<" + absFileName + "> error,cause :" + e.getMessage(), e);
		}
		// Uses the tree recorded by downloadIvyXml, for example serverURL + contentPath +
		// "/o/m/1/a.jar".
		String url = this.getServerURL() + dependency.getContentPath() + "/" + dependency.getOrganization() + "/"
				+ dependency.getModule() + "/" + dependency.getRevision() + "/" + artifactName;
		try {
			byte[] fileContent = download(url, false);
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file), 4 * 1024);
			try {
				output.write(fileContent);
				output.flush();
			} finally {
				output.close();
			}
		} catch (Throwable th) {
			throw new IvyClientException("Download artifact:" + url + " error, cause :" + th.getMessage(), th);
		}
		return file;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the prefix test. Adding the separator
	 * stops /data/lib from accepting /data/lib2/x.jar, and the directory itself does not count as
	 * inside it. An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File file, File directory) {
		try {
			String dirPath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The client is closed before its pool is shut down; nulling both lets a later getHttpClient
	 * call rebuild them.
	 */
	public void destroy() throws Exception {
		if (this.httpClient != null) {
			this.httpClient.close();
			this.httpClient = null;
		}
		if(this.clientConnectionManager != null){
			this.clientConnectionManager.shutdown();
			this.clientConnectionManager = null;
		}
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public int getConnIdleTimeout() {
		return connIdleTimeout;
	}

	public void setConnIdleTimeout(int connIdleTimeout) {
		this.connIdleTimeout = connIdleTimeout;
	}

	public boolean isConnStaleCheck() {
		return connStaleCheck;
	}

	public void setConnStaleCheck(boolean connStaleCheck) {
		this.connStaleCheck = connStaleCheck;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getMaxConnsPerHost() {
		return maxConnsPerHost;
	}

	public void setMaxConnsPerHost(int maxConnsPerHost) {
		this.maxConnsPerHost = maxConnsPerHost;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

}
