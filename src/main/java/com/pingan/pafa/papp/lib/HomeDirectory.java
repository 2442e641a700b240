package com.pingan.pafa.papp.lib;

import java.io.File;

/**
 * 安装目录
 */
public interface HomeDirectory {

	/**
	 * 取应用HOME根目录
	 */
	File getRootDirectory();
	
	/**
	 * 取lib目录
	 */
	File getLibDirectory();

	/**
	 * 取classes目录
	 */
	public File getClassesDirectory();
	
	/**
	 * 取暂时目录
	 */
	File getTempDirectory();
	
	
}
