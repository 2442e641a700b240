/*
 * Builds one application class loader during construction and keeps adding jars to it. The loader
 * is created only when the lib list names libs or the Ivy descriptor yields files, with the
 * classes directory as its first URL and Pafa5ConfigUtils.getRootClassLoader as parent; if neither
 * happens, getClassLoader returns null. Listed libs are read as "lib" PizzaURLs, copied into the
 * lib directory and recorded in libSet, so onListChanged later adds only keys not yet seen. Ivy
 * dependencies are downloaded into the same lib directory.
 */
package com.pingan.pafa.papp.lib;

import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.papp.PAppAttrs;
import com.pingan.pafa.papp.PAppException;
import com.pingan.pafa.papp.ivy.IvyLibHandlerBean;
import com.pingan.pafa.pizza.PizzaException;
import com.pingan.pafa.pizza.classloader.PizzaClassLoader;
import com.pingan.pafa.pizza.classloader.PizzaURL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务应用类装载工厂
 */
public class PAppClassLoaderFactory {
	
	
	/**
	 * Log操作句柄
	 */
	private Log  log=LogFactory.getLog(getClass());
	/**
	 * Lib路径
	 */
	private File libDirectory;
	/**
	 * 类库路径
	 */
	private File classesDirectory;
	
	/**
	 * 已经加载的类库集合<Lib Url,Lib Url>
	 */
	private Map<String,String> libSet=new ConcurrentHashMap<String,String>();
	
	/**
	 * 类加载器
	 */
	private PizzaClassLoader classLoader;

	/**
	 * 构造方法
	 */
	public PAppClassLoaderFactory(PAppAttrs attrs,HomeDirectory home){
		this.libDirectory=home.getLibDirectory();
		this.classesDirectory=home.getClassesDirectory();
		initClassLoader(attrs);
	}
	
	/**
	 * 当列表发生调整时
	 * @param libConfigKeys 服务依赖的库类库配置项
	 */
	public void onListChanged(String libConfigKeys){
		

		try{
			
			// Without a loader from construction, libs named in a later list are not added at all.
			if(classLoader==null){
				return;
			}
			//跟据papp.lib.list加入尚未加载的lib包
			if(libConfigKeys !=null && (libConfigKeys=libConfigKeys.trim()).length()>0){
				 Set<String> libs=Pafa5ConfigUtils.split(libConfigKeys);
				 for(String libConfigKey:libs){
					 // Keys dropped from the list are never removed from libSet or the loader; the
					 // loader only grows.
					 if(!this.libSet.containsKey(libConfigKey)){
						 if(log.isInfoEnabled()){
								log.info("Add lib<"+libConfigKey+"> by papp.lib.list=<"+libConfigKeys+">changed");
						   }
						 // A missing lib throws PizzaException, which the catch below only logs,
						 // so the remaining keys of that round are not added.
						 addLib(classLoader, libConfigKey,true);
					 }
				}
			}
		}catch(Throwable e){
			log.error("Refresh papp libs error:"+e.getMessage(),e);
		}
	}

	/**
	 * 初化类类装载工厂
	 * @param attrs PApp属性集
	 */
	protected  void initClassLoader(final PAppAttrs attrs){
		String libConfigKeys=attrs.getLibList();
		if(libConfigKeys!=null && libConfigKeys.length()>0){
			if(log.isInfoEnabled()){
				log.info("papp.lib.list="+libConfigKeys);
			}
			if(this.classLoader==null){
				try {
					this.classLoader = new PizzaClassLoader("PAPP#"+attrs.getAppName(), this.classesDirectory.toURI().toURL(),Pafa5ConfigUtils.getRootClassLoader());
				} catch (MalformedURLException e) {
					throw new PizzaException(e.getMessage(),e);
				}
			}
			Set<String> libs=Pafa5ConfigUtils.split(libConfigKeys);
			for(String libConfigKey:libs){
				// Missing libs are required here, so one absent lib makes construction fail with
				// PizzaException.
				addLib(this.classLoader, libConfigKey,true);
			}
		}
		
		
		//当前支持IVY包模式
		loadIvyLibs(attrs);
		
	}

	/**
	 * 下载Ivy声明的依赖包并加入类装载器
	 * @param attrs PApp 属性集
	 */
	protected void loadIvyLibs(final PAppAttrs attrs){
		IvyLibHandlerBean ivyHandler=new IvyLibHandlerBean();
		try {
			// The handler is created with new, not by Spring, so its init step is called by hand;
			// runtime exceptions pass through and checked ones are wrapped in PAppException.
			ivyHandler.afterPropertiesSet();
		} catch(RuntimeException e){
			throw e;
		}
		catch (Exception e) {
			throw new PAppException(e.getMessage(),e);
		}
		//Ivy文件依赖url
		PizzaURL pizzaURL = new PizzaURL("papp", attrs.getAppName()+".ivy.xml");
		// The descriptor is looked up as "<appName>.ivy.xml" under "papp", e.g. "demo.ivy.xml"; if
		// it does not exist, the Ivy step is skipped.
		if(pizzaURL.exists()){
			List<File> files=ivyHandler.download(pizzaURL.getInputStream(), this.libDirectory);
			if(files !=null && files.size()>0){
				for(int i=0;i<files.size();i++){
					File jarFile=files.get(i);
					if(this.classLoader==null){
						try {
							this.classLoader = new PizzaClassLoader("PAPP#"+attrs.getAppName(), this.classesDirectory.toURI().toURL(),Pafa5ConfigUtils.getRootClassLoader());
						} catch (MalformedURLException e) {
							throw new PizzaException(e.getMessage(),e);
						}
					}
					try {
						this.classLoader.addURL( jarFile.toURI().toURL());
					} catch (MalformedURLException e) {
					}
				}
			}
		}
		
	}
	
	/**
	 * 加入Lib文件
	 * @param pizzaURL PizzaLib Url
	 * @param libContent 库文件输内容
	 */
	protected File loadLibFile(PizzaURL pizzaURL,InputStream libContent){
		// The jar is named after the PizzaURL key, so loading the same key again replaces the
		// earlier file.
		File jarFile=new File(this.libDirectory,pizzaURL.getPizzaKey());
		 if(jarFile.exists()){
			 jarFile.delete();
		 }
		 try{
			 if(log.isDebugEnabled()){
				 log.debug("Loading lib<"+pizzaURL+">...");
			 }
			 // The whole lib is read into memory before writing, and the stream is closed in the
			 // finally block even when reading or writing fails.
			 byte[] datas=IOUtils.toByteArray(libContent);
			 FileUtils.writeByteArrayToFile(jarFile, datas);
		 } catch (IOException e) {
			 throw new PizzaException("Create jar file<"+jarFile.getAbsolutePath()+"> by "+pizzaURL+" error:"+e.getMessage(),e);
		 } finally {
			 IOUtils.closeQuietly(libContent);
		 }
		 return jarFile;
	}
	
	/**
	 * 加入库文件
	 * @param classLoader 类装载器
	 * @param libConfigKey 引用库的属性
	 * @param requriedExists 是否强制要求存在Lib
	 */
	protected boolean addLib(PizzaClassLoader classLoader,String libConfigKey,boolean requriedExists){
		//获取URL
		PizzaURL pizzaURL=new PizzaURL("lib", libConfigKey);
		//取得输入流
		InputStream libContent=pizzaURL.getInputStream();
		if(libContent!=null){
			// The key is recorded before the file is written, so if loadLibFile throws, the key
			// stays in libSet and onListChanged will not try it again.
			this.libSet.put(libConfigKey,libConfigKey);
			//写入Lib文件
			File jarFile=loadLibFile(pizzaURL, libContent);
			//加入URL
			try {
				classLoader.addURL( jarFile.toURI().toURL());
			} catch (MalformedURLException e) {
			}
			if(log.isInfoEnabled()){
				log.info("Load lib<"+libConfigKey+"> completed.");
			}
			return true;
		}
		// A null stream from the PizzaURL is the only sign that the lib does not exist.
		if(requriedExists){
			throw new PizzaException("Loaded library failure ,Cause lib<"+pizzaURL+"> not existed.");
		}else{
			log.warn("Add library failure ,Cause lib<"+pizzaURL+"> not existed.");
			return false;
		}
	}
	
	
	/**
	 * 取类装载器
	 */
	public ClassLoader getClassLoader(){
		return this.classLoader;
	}
	
}
