package com.pingan.pafa.papp.ivy;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * IVY lib包操作处理器
 */
public interface IvyLibHandler extends InitializingBean, DisposableBean {
	/**
	 * 根据Ivy.xml的内容下载关联jar包
	 * 
	 * @param ivyXmlContext
	 *            全量的ivyXML的内容
	 * @param toDirectory
	 *            待保存jar包的目录
	 * @return 下载的关联的jar包
	 */
	List<File> download(String ivyXmlContext, File toDirectory);
	
	/**
	 * 根据Ivy.xml的inputStream下载关联jar包
	 * 
	 * @param ivyXmlInput
	 *            全量的ivyXML的输入流
	 * @param toDirectory
	 *            待保存jar包的目录
	 * @return 下载的关联的jar包
	 */
	List<File> download(InputStream ivyXmlInput, File toDirectory);
}
