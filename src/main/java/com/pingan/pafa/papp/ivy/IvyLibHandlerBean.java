/*
 * Resolves an ivy.xml tree into jar files in a local directory. The public download methods
 * validate the target directory and the input, then hand the root descriptor to a per-call
 * Downloader. The Downloader parses each descriptor, fetches each child dependency's ivy.xml
 * through downloadIvyXml, downloads that dependency's artifacts and recurses depth-first. Parse
 * and artifact errors are recorded in the Downloader and rethrown after the walk.
 */
package com.pingan.pafa.papp.ivy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Ivy 处理器的实现类<br>
 */
public class IvyLibHandlerBean extends IvyHttpClientBean implements IvyLibHandler {
	
	/**
	 * The directory is checked before the input, so a missing directory is reported even when the
	 * input is also null.
	 */
	public List<File> download(InputStream ivyXmlInput, File toDirectory) {
		if (logger.isInfoEnabled()) {
			logger.info("Begin to download jar by ivy.xml to directory=" + toDirectory.getAbsolutePath());
		}
		if (!toDirectory.exists()) {
			throw new IvyClientException("Directory=" + toDirectory.getAbsolutePath() + "  not exists");
		}
		if (!toDirectory.isDirectory()) {
			throw new IvyClientException("Directory=" + toDirectory.getAbsolutePath() + " not be directory.");
		}
		if (ivyXmlInput == null) {
			throw new IvyClientException("ivyXmlInput required.");
		}
		IvyDependencyDTO dependency = new IvyDependencyDTO();
		Downloader downloader = new Downloader(toDirectory);
		downloader.download(dependency, ivyXmlInput);
		// The walk stops at the first recorded error, which is thrown here instead of returning
		// partial results.
		RuntimeException error = downloader.getError();
		if (error != null) {
			throw error;
		}
		// Null, not an empty list, when no artifact was downloaded.
		return downloader.getJarFiles();
	}

	public List<File> download(String ivyXmlContext, File toDirectory) {
		// The text is encoded as UTF-8 before parsing.
		ByteArrayInputStream bais = new ByteArrayInputStream(ivyXmlContext.getBytes(Charset.forName("utf-8")));
		return download(bais, toDirectory);
	}
	
	/**
	 * Server-relative path used only in log and error messages.
	 */
	protected String getIvyFileURI(IvyDependencyDTO dependency) {
		return dependency.getContentPath() + "/" + dependency.getOrganization() + "/" + dependency.getModule() + "/"
				+ dependency.getRevision() + "/ivy.xml";
	}
	
	/**
	 * Holds the state of one walk, so each public call gets its own file list and error.
	 */
	class Downloader {
		
		private File toDirectory;

		private List<File> jarFiles;

		private RuntimeException error;

		public Downloader(File toDirectory) {
			this.toDirectory = toDirectory;
		}
		
		protected void download(IvyDependencyDTO dependency, InputStream input) {
			download(dependency, input, false);
		}
		
		private void download(IvyDependencyDTO dependency, InputStream input, boolean isChildDependency) {
			// The root is labelled ROOT_FILE because it was not downloaded and has no repository
			// path.
			String fileURI = isChildDependency ? getIvyFileURI(dependency) : "ROOT_FILE";
			try {
				if (logger.isInfoEnabled()) {
					logger.info("Parsing ivy xml=" + fileURI);
				}
				IvyXmlUtils.parse(input, dependency);
			} catch (Exception ex) {
				String msg = "Parse ivy xml=" + fileURI + " error,cause:" + ex.getMessage();
				logger.error(msg);
				this.error = new IvyClientException(msg, ex);
				return;
			}
			try {
				List<String> artifacts = dependency.getArtifacts();
				// Artifacts listed in the root descriptor itself are not downloaded; only those of
				// its dependencies are.
				if (artifacts != null && isChildDependency) {
					for (int i = 0; i < artifacts.size(); i++) {
						String artifactName = artifacts.get(i);
						File jarFile = downloadArtifact(dependency, artifactName, this.toDirectory);
						if (jarFiles == null) {
							jarFiles = new ArrayList<File>();
						}
						jarFiles.add(jarFile);
					}
				}
			} catch (Exception ex) {
				String msg = "Dowload artifacts by ivyXML=" + fileURI + " error,cause:" + ex.getMessage();
				logger.error(msg);
				this.error = new IvyClientException(msg, ex);
				return;
			}
			List<IvyDependencyDTO> dependencies = dependency.getDependencies();
			if (dependencies != null) {
				for (int i = 0; i < dependencies.size(); i++) {
					IvyDependencyDTO childDependency = dependencies.get(i);
					// A failure here throws IvyClientException straight out of the walk rather
					// than being recorded in error.
					byte[] ivyXmlContent = downloadIvyXml(childDependency);
					if (IvyLibHandlerBean.this.logger.isInfoEnabled()) {
						IvyLibHandlerBean.this.logger.info("Downloaded ivy xml success,URI=" + getIvyFileURI(childDependency));
					}
					download(childDependency, new ByteArrayInputStream(ivyXmlContent), true);
					// Stops at the first error, so the remaining siblings and every caller up the
					// recursion return without further downloads.
					if (this.error != null) {
						return;
					}
				}
			}
		}

		public List<File> getJarFiles() {
			return jarFiles;
		}
		
		public RuntimeException getError(){
			return this.error;
		}
		
	}
	
}
