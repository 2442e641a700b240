/*
 * Reads an Ivy module descriptor from a stream with dom4j and copies two parts of it into the
 * given IvyDependencyDTO: each published artifact as a "name.type" string, and each direct
 * dependency as a child DTO built from its org, name and rev attributes. Comments are dropped,
 * validation is off, and external entities and DTDs are not loaded while parsing.
 */
package com.pingan.pafa.papp.ivy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class IvyXmlUtils {

	/**
	 * 解析Ivy XML 文件
	 * @param ivyContent IVY文件内容
	 * @param dependency 依赖包对象
	 */
	public static void parse(InputStream ivyContent,IvyDependencyDTO dependency)throws Exception{
		SAXReader saxReader=new SAXReader();
		saxReader.setIgnoreComments(true);
		saxReader.setValidation(false);
		//禁止解析外部实体
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document= saxReader.read(ivyContent);
		Element root=document.getRootElement();
		Element publicationsElement=root.element("publications");
		List<Element> artifactElements = null;
		if(publicationsElement != null){
			artifactElements=publicationsElement.elements("artifact");
		}
		// With no publications element or no artifact under it, setArtifacts is not called, so the
		// DTO keeps whatever artifacts it already held.
		if(artifactElements!=null && artifactElements.size()>0){
			List<String> artifacts=new ArrayList<String>(artifactElements.size());
			for(int i=0;i<artifactElements.size();i++){
				Element element=artifactElements.get(i);
				// A missing attribute becomes the text "null" through string concatenation, e.g.
				// name "core" with no type gives "core.null".
				String artifact=element.attributeValue("name")+"."+element.attributeValue("type");
				artifacts.add(artifact);
			}
			dependency.setArtifacts(artifacts);
		}
		Element dependenciesElement=root.element("dependencies");
		List<Element> dependenciesElements = null;
		if(dependenciesElement != null){
			dependenciesElements=dependenciesElement.elements("dependency");
		}
		if(dependenciesElements != null && dependenciesElements.size()>0){
			List<IvyDependencyDTO> dependencies=new ArrayList<IvyDependencyDTO>(dependenciesElements.size());
			for(int i=0;i<dependenciesElements.size();i++){
				Element element=dependenciesElements.get(i);
				// Only these three attributes are copied; other attributes and nested elements of
				// each dependency are ignored, and nothing here follows dependencies further down.
				IvyDependencyDTO childDependency=new IvyDependencyDTO(element.attributeValue("org"),element.attributeValue("name"),element.attributeValue("rev"));
				dependencies.add(childDependency);
			}
			dependency.setDependencies(dependencies);
		}
		
	}
	
}
