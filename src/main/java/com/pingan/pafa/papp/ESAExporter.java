/*
 * Defines how a named service is published for, or withdrawn from, a SAR context, with each call
 * reporting success as a boolean.
 */
package com.pingan.pafa.papp;

import com.pingan.pafa.papp.sar.SARContext;

import java.util.Properties;

/**
 * ESA-SAR服务发布接口。
 */
public interface ESAExporter {

	public boolean export(String service, SARContext sarRoot, Properties properties);

	public boolean unexport(String service, SARContext sarRoot);

}
