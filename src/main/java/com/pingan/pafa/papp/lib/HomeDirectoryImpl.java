/*
 * Builds a working directory for one application on one host when constructed, wiping anything
 * already there, and creates lib, classes and temp folders inside it; the getters only return the
 * File objects fixed at that time. The base path is the configured home dir, or else pafa.log.home
 * or user.home with papp_home appended. The app name and the value of PNetUtils.getLocalHost are
 * then always added as two more levels.
 */
package com.pingan.pafa.papp.lib;

import com.pingan.pafa.common.utils.PNetUtils;
import com.pingan.pafa.papp.PAppAttrs;
import com.pingan.pafa.papp.PAppException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Home目录
 */
public class HomeDirectoryImpl  implements HomeDirectory{

	/**
	 * 日志控制句柄
	 */
	private Log  log=LogFactory.getLog(getClass());
	/**
	 * 文件路径
	 */
	private File homeDirectory;
	/**
	 * Lib路径
	 */
	private File libDirectory;
	/**
	 * 类库路径
	 */
	private File classesDirectory;
	/**
	 * 临时目录
	 */
	private File tempDirectory;
	
	/**
	 * 构造方法
	 */
	public HomeDirectoryImpl(PAppAttrs attrs){
		String homeDir=attrs.getHomeDir();
		//如果HOME目录属性为空，以系统Home属性为准
		if(homeDir==null || (homeDir=homeDir.trim()).length()==0){
			homeDir=System.getProperty("pafa.log.home");
			if(homeDir==null || homeDir.length()==0){
				homeDir=System.getProperty("user.home");
			}
			homeDir+="/papp_home";
		}
		// Example: no home dir set, pafa.log.home unset, user.home "/home/u", app "demo" and local
		// host value H give "/home/u/papp_home/demo/H".
		homeDir+="/"+attrs.getAppName()+"/"+PNetUtils.getLocalHost();
		this.homeDirectory= new File(homeDir);
		
		if(log.isInfoEnabled()){
			log.info("PApp<"+attrs.getAppName()+"> local home diractory="+homeDirectory.getAbsolutePath());
		}	
		//删除原HOME目录所有内容
		if(this.homeDirectory.exists()){
			FileSystemUtils.deleteRecursively(this.homeDirectory);
		}
		// The result of mkdirs is not checked directly; the exists and isDirectory tests below
		// decide success, and they also catch a plain file left at that path.
		this.homeDirectory.mkdirs();
		
		if(!this.homeDirectory.exists()){
			throw new PAppException("PApp home directory:"+homeDir+" created failure,privliege error for user="+System.getProperty("user.name"));
		}
		if(!this.homeDirectory.isDirectory()){
			throw new PAppException("PApp home directory:"+homeDir+"  not be directory.");
		}
		this.libDirectory=new File(homeDirectory,"lib");
		// Each subfolder is one level under the root checked above; a failed mkdir here is not
		// detected.
		this.libDirectory.mkdir();
		this.classesDirectory=new File(homeDirectory,"classes");
		this.classesDirectory.mkdir();
		this.tempDirectory=new File(homeDirectory,"temp");
		this.tempDirectory.mkdir();
	}
	
	
	/* (non-Javadoc)
	 * @see com.pingan.pafa.papp.lib.HomeDirectory#getClassesDirectory()
	 */
	@Override
	public File getClassesDirectory() {
		return this.classesDirectory;
	}

	/* (non-Javadoc)
	 * @see com.pingan.pafa.papp.lib.HomeDirectory#getRootDirectory()
	 */
	@Override
	public File getRootDirectory() {
		return homeDirectory;
	}

	/* (non-Javadoc)
	 * @see com.pingan.pafa.papp.lib.HomeDirectory#getLibDirectory()
	 */
	@Override
	public File getLibDirectory() {
		return libDirectory;
	}

	/* (non-Javadoc)
	 * @see com.pingan.pafa.papp.lib.HomeDirectory#getTempDirectory()
	 */
	@Override
	public File getTempDirectory() {
		return tempDirectory;
	}


}
