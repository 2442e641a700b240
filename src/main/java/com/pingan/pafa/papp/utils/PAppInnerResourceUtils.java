/*
 * Renders FreeMarker templates stored on the classpath under DEF_PREFIX. A shared static
 * Configuration is backed by a StringTemplateLoader that works as a cache: the first call for a
 * name reads the file as UTF-8 and registers it under that short name, and later calls reuse it
 * without reading the classpath again. getResource wraps the rendered text in a ByteArrayResource
 * described by the template name.
 */
package com.pingan.pafa.papp.utils;

import com.pingan.pafa.papp.PAppException;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.SimpleHash;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;

/**
 * Papp内部资源获取
 *
 */
public class PAppInnerResourceUtils {
	
	private static String DEF_PREFIX  = "com/pingan/pafa/papp/";
	private static String DEF_TEMPLATE_CHARSET  = "UTF-8";
	private static Configuration freemakerConfig;
	private static StringTemplateLoader templateLoader ;
	protected static Log logger = LogFactory.getLog(PAppInnerResourceUtils.class);
	static{
		// A failure here is rethrown as PAppException, so initializing this class fails and later
		// uses of it throw NoClassDefFoundError.
		try{
			freemakerConfig = new Configuration();
			templateLoader = new StringTemplateLoader();
			freemakerConfig.setTemplateLoader(templateLoader);
		}catch(Throwable th){
			throw new PAppException("Init freemakerConfig error:"+th.getMessage(),th);
		}
	}
	
	
	
	/**
	 * 获取资源
	 * @param templateName  资源相对Papp的 名字，  例如 :  sar/sar-pizza-template.xml ，默认目录：com/pingan/pafa/papp/
	 * @param model  资源渲染参数
	 * @return 渲染之后的资源
	 */
	public static  String getStringResource(String templateName , Map<?,?> model){
		// The cache key is the short name; "x/y.xml" is read from the classpath as DEF_PREFIX
		// followed by "x/y.xml".
		if(templateLoader.findTemplateSource(templateName)==null){
			String fullName = DEF_PREFIX + templateName ;
			String xmlContent  = null ;
			try (InputStream input = ClassUtils.getDefaultClassLoader().getResourceAsStream(fullName)) {
				xmlContent = IOUtils.toString(input, DEF_TEMPLATE_CHARSET);
			} catch (IOException e) {
				throw new PAppException("Read template<"+templateName+">error:"+e.getMessage(),e);
			}
			templateLoader.putTemplate(templateName, xmlContent);
		}
		StringWriter out  = new StringWriter(127);
		try{
			
			// The model map is wrapped in a SimpleHash for rendering; any lookup or rendering
			// failure is rethrown as PAppException naming the template.
			freemakerConfig.getTemplate(templateName).process(new SimpleHash(model), out);
		}catch(Throwable th){
			throw new PAppException("Parse template<"+templateName+">error:"+th.getMessage(),th);
		}
		if(logger.isDebugEnabled()){
			logger.debug("Loading default spring config by template <"+templateName+">:\n"+out.toString());
		}
		return out.toString();
	}
	
	/**
	 * 获取资源
	 * @param templateName  资源相对Papp的 名字，  例如 :  sar/sar-pizza-template.xml ，默认目录：com/pingan/pafa/papp/
	 * @param model  资源渲染参数
	 * @return 渲染之后的资源
	 */
	public static  Resource getResource(String templateName ,Map<?,?> model){
		try {
			// The rendered text is encoded back to bytes as UTF-8; if that charset were
			// unsupported, the trace is printed and null is returned.
			return new ByteArrayResource(getStringResource(templateName, model).getBytes(DEF_TEMPLATE_CHARSET),templateName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
