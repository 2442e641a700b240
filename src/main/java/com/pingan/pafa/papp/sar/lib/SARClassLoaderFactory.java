/*
 * Builds the class loader for one SAR. Construction wipes and recreates a per-SAR working folder
 * with classes and lib subfolders. getClassLoader extracts the configured Base64 jars into classes
 * and fills in a missing base package by scanning that folder. It then creates a PizzaClassLoader
 * over classes and appends jars from an optional ivy file and from the required extension-lib
 * list. Jars are fetched by key from the "lib" resource group, and failures are rethrown as
 * PizzaException naming the SAR.
 */
package com.pingan.pafa.papp.sar.lib;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.ivy.IvyLibHandlerBean;
import com.pingan.pafa.papp.lib.HomeDirectory;
import com.pingan.pafa.papp.sar.SARAttrs;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.classloader.PizzaClassLoader;
import com.pingan.pafa.pizza.classloader.PizzaURL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.FileSystemUtils;

public class SARClassLoaderFactory {

	private Log logger = LogFactory.getLog(this.getClass());

	private String sarName;

	/**
	 * Per-SAR working folder: the home root plus the SAR name, holding extracted source jars.
	 */
	private File rootDirectory;

	/**
	 * Receives jars that are added to the loader as URLs: ivy downloads and extension libs.
	 */
	private File libDirectory;

	/**
	 * Receives unpacked class files; it is the class loader's first URL and the folder scanned for
	 * the base package.
	 */
	private File classesDirectory;

	private SARAttrs attrs;

	public SARClassLoaderFactory(SARAttrs attrs, HomeDirectory pappHomeDirectory) {
		this.sarName = attrs.getSarName();
		this.attrs = attrs;
		this.initDirectory(pappHomeDirectory);
	}

	/**
	 * Steps must stay in this order: the base package can only be resolved after the lib jars are
	 * unpacked into classes, and URLs can only be added once the loader exists.
	 */
	public ClassLoader getClassLoader(ClassLoader parentClassLoader) {
		try {
			// Extract the configured lib jars into the classes directory.//
			String libConfigKey = attrs.getLibKey();
			if (libConfigKey != null && libConfigKey.length() > 0) {
				Set<String> libs = Pafa5ConfigUtils.split(libConfigKey);
				for (String libKey : libs) {
					this.addClassesByLib(libKey);
				}
			}
			// Mutates attrs, so later readers of the same SARAttrs see the guessed base package.
			this.resolveBasePackage(attrs);

			PizzaClassLoader classLoader = new PizzaClassLoader(sarName, classesDirectory.toURI()
					.toURL(), parentClassLoader);
			List<File> ivyLibFiles = null;
			// INIT lib from ivy.xml when sar class loaded.//
			if (attrs.isIvyEnablue()) {
				ivyLibFiles = this.getDependenciesLibs(attrs, classLoader);
			}
			if (ivyLibFiles != null && ivyLibFiles.size() > 0) {
				for (int i = 0; i < ivyLibFiles.size(); i++) {
					File jarFile = ivyLibFiles.get(i);
					try {
						classLoader.addURL(jarFile.toURI().toURL());
					} catch (MalformedURLException e) {
					}
				}
			}

			// INIT extend libs from the ex-lib list when sar class loaded.//
			this.addExtendLibList(classLoader);

			return classLoader;
		} catch (Exception ex) {
			throw new PizzaException("SAR<" + sarName + "> init classloader error:"
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Runs only when no base package is configured; if the resolver finds none, attrs keeps a null
	 * base package.
	 */
	private void resolveBasePackage(SARAttrs attrs) {
		String basePackage = attrs.getBasePackage();
		if (basePackage == null) {
			BasePackageResolver resolver = new BasePackageResolver();
			basePackage = resolver.resolve(this.classesDirectory);
			if (basePackage != null) {
				if (logger.isWarnEnabled()) {
					logger.warn("AutoResolverBasePackage=" + basePackage);
				}
				attrs.setBasePackage(basePackage);
			}
		}
	}

	/**
	 * Returns null when no "<sarName>.ivy.xml" resource exists in the "sar" group, and the caller
	 * treats that as no dependencies.
	 */
	protected List<File> getDependenciesLibs(SARAttrs attrs, ClassLoader classloader) {
		IvyLibHandlerBean ivyLibHandler = new IvyLibHandlerBean();
		try {
			// The handler must be initialised before download; runtime exceptions pass through
			// unchanged and checked ones are wrapped in PAppException.
			ivyLibHandler.afterPropertiesSet();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception ex) {
			throw new PAppException(ex.getMessage(), ex);
		}
		PizzaURL pizzaURL = new PizzaURL("sar", sarName + ".ivy.xml");
		if (pizzaURL.exists()) {
			return ivyLibHandler.download(pizzaURL.getInputStream(), this.libDirectory);
		}
		return null;
	}

	protected void addExtendLibList(PizzaClassLoader classLoader) {
		String exLibList = attrs.getExLibList();
		if (this.logger.isInfoEnabled()) {
			this.logger.info("sar.ex-lib.list=" + exLibList);
		}
		if (exLibList != null && exLibList.length() > 0) {
			Set<String> libs = Pafa5ConfigUtils.split(exLibList);
			for (String libConfigKey : libs) {
				// Passing true makes any listed key without content abort the whole class loader
				// build.
				this.addExtendLib(classLoader, libConfigKey, true);
			}
		}
	}

	/**
	 * Any folder left over from an earlier run under the same SAR name is deleted first, so each
	 * build starts empty.
	 */
	protected void initDirectory(HomeDirectory pappHomeDirectory) {
		rootDirectory = new File(pappHomeDirectory.getRootDirectory(), this.sarName);
		FileSystemUtils.deleteRecursively(rootDirectory);
		rootDirectory.mkdir();
		classesDirectory = new File(rootDirectory, "classes");
		classesDirectory.mkdir();
		libDirectory = new File(rootDirectory, "lib");
		libDirectory.mkdir();
	}

	/**
	 * Writes the decoded bytes to lib/<libConfigKey>, replacing any earlier file of that name, and
	 * returns that file.
	 */
	protected File loadLibFile(String libConfigKey, String libContent) {
		byte[] fileContent = null;
		try {
			fileContent = Base64.decodeBase64(libContent);
		} catch (Throwable th) {
			throw new PizzaException("Resource<lib/"
					+ libConfigKey + "> decodeBase64 error,cause:" + th.getMessage(), th);
		}
		File jarFile = new File(libDirectory, libConfigKey);
		// clean
		if (jarFile.exists()) {
			jarFile.delete();
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading lib<" + libConfigKey + ">...");
			}
			jarFile.createNewFile();
			FileUtils.writeByteArrayToFile(jarFile, fileContent);

		} catch (IOException e) {
			throw new PizzaException("Config<lib/" + libConfigKey
					+ "> create jar file<" + jarFile.getAbsolutePath() + "> error:"
					+ e.getMessage(), e);
		}
		return jarFile;

	}

	protected boolean addExtendLib(PizzaClassLoader classLoader, String libConfigKey,
			boolean requriedExists) {
		// The key is trimmed before lookup, so " a.jar " and "a.jar" name the same resource and
		// file.
		if (libConfigKey == null || (libConfigKey = libConfigKey.trim()).length() == 0) {
			throw new PizzaException("libKey is null.");
		}
		String libContent = Pizza.get("lib", libConfigKey);
		if (libContent != null && libContent.length() > 0) {
			File jarFile = this.loadLibFile(libConfigKey, libContent);
			try {
				classLoader.addURL(jarFile.toURI().toURL());
			} catch (MalformedURLException e) {
			}
			if (logger.isInfoEnabled()) {
				logger.info("Load lib<" + libConfigKey + "> completed.");
			}
		} else {
			// With requriedExists false a missing resource only logs a warning and yields false
			// instead of throwing.
			if (requriedExists) {
				throw new PizzaException("Load library failed ,Cause resource<lib/"
						+ libConfigKey + "> not existed.");
			}
			logger.warn("add library failed ,Cause resource<lib/"
					+ libConfigKey + "> not existed.");
			return false;
		}
		return true;
	}

	/**
	 * Extracts the *.jar stored as Base64 under lib/{libKey} into the classes directory.
	 * 
	 * @param libKey
	 */
	protected void addClassesByLib(String libKey) {

		String libContent = Pizza.get("lib", libKey);
		// Content shorter than 10 characters counts as absent: it is logged and skipped without
		// failing the build.
		if (libContent == null || libContent.length() < 10) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn("Not found lib by key<" + libKey + "> for SAR<" + sarName + ">.");
			}
			return;
		}

		byte[] fileContent = null;

		try {
			fileContent = Base64.decodeBase64(libContent);
		} catch (Throwable th) {
			throw new PizzaException("Config<lib/" + libKey
					+ "> not be jar.");
		}

		// The source jar is kept in the SAR root folder, not in lib, so it is never added to the
		// class loader as a URL.
		File jarFile = new File(this.rootDirectory, libKey);
		// clean
		if (jarFile.exists()) {
			jarFile.delete();
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading lib<" + libKey + ">...");
			}
			jarFile.createNewFile();
			FileUtils.writeByteArrayToFile(jarFile, fileContent);
			// Unpacked entries overwrite same-named files from jars extracted earlier, so the last
			// key in the set wins.
			this.unzipJarFile(this.classesDirectory, jarFile, libKey);
			if (logger.isInfoEnabled()) {
				logger.info("Load lib<" + libKey + "> completed.");
			}
		} catch (Exception e) {
			throw new PizzaException("Init classloader for sar<" + sarName + "> by Config<"
					+ "lib" + "/" + libKey + ">,jar file<"
					+ jarFile.getAbsolutePath() + "> error:" + e.getMessage(), e);
		}

	}

	/**
	 * Entry names come from the sequential JarInputStream, but the bytes are read from a ZipFile
	 * opened on the same jar.
	 */
	@SuppressWarnings("resource")
	private void unzipJarFile(File classesDirectory, File jarFile, String jarName)
			throws IOException {

		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(jarFile));

		JarInputStream jis = new JarInputStream(fis);

		ZipFile zipFile = null;
		try {
			ZipEntry entry = null;
			zipFile = new ZipFile(jarFile);
			// The trailing separator makes the prefix check reject sibling paths such as
			// "classes2/...", not just "../" escapes.
			String classesRoot = classesDirectory.getCanonicalPath() + File.separator;
			while ((entry = jis.getNextEntry()) != null) {
				String fileName = entry.getName();
				if (entry.isDirectory()) {
					continue;
				}
				File entryFile = new File(classesDirectory, File.separator + fileName);
				// skip entries that would be written outside the classes directory
				if (!entryFile.getCanonicalPath().startsWith(classesRoot)) {
					logger.warn("Skip zip entry<" + fileName + "> outside classes directory by jar<"
							+ jarName + ">.");
					continue;
				}
				if (entryFile.exists()) {
					entryFile.delete();
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Un-zip class file<" + fileName + ">by jar<" + jarName + ">...");
				}
				// Parent folders for nested package paths are created on demand, since directory
				// entries are skipped above.
				entryFile.getParentFile().mkdirs();
				entryFile.createNewFile();
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(entryFile));
				InputStream is = zipFile.getInputStream(entry);
				try {
					IOUtils.copy(is, os);
					os.flush();
				} finally {
					if (is != null) {
						IOUtils.closeQuietly(is);
					}
					if (os != null) {
						IOUtils.closeQuietly(os);
					}
				}
			}
		} finally {
			// All three readers are closed even when an entry fails; only the ZipFile close can
			// still throw here.
			if (fis != null)
				IOUtils.closeQuietly(fis);
			if (jis != null)
				IOUtils.closeQuietly(jis);
			if (zipFile != null)
				zipFile.close();
		}
	}

}
