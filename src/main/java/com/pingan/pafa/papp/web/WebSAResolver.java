/*
 * Contract that takes the available SAR contexts plus the current request and response and returns
 * a list of SAR contexts.
 */
package com.pingan.pafa.papp.web;

import com.pingan.pafa.papp.sar.SARContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * Web请求SAR解析器
 * </pre>
 * 
 * 
 */
public interface WebSAResolver {
	List<SARContext> resolve(List<SARContext> sars, HttpServletRequest request , HttpServletResponse response);
}
