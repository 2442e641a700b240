/*
 * Contract that takes the candidate SAR contexts with a servlet request and response and
 * dispatches the request, reporting failures as ServletException.
 */
package com.pingan.pafa.papp.web;

import com.pingan.pafa.papp.sar.SARContext;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * PApp Web 基础请求分发器
 * </pre>
 * 
 * 
 */
public interface PAppWebDispatcher {
	void dispatch(List<SARContext> sars,
			HttpServletRequest request, HttpServletResponse response) throws ServletException;
}
