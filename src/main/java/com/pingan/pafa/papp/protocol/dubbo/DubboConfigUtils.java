/*
 * Exposes Dubbo's protected static AbstractConfig.appendProperties publicly, reachable because
 * this class subclasses AbstractConfig.
 */
package com.pingan.pafa.papp.protocol.dubbo;

import com.alibaba.dubbo.config.AbstractConfig;

public final class DubboConfigUtils extends AbstractConfig{

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 追加默认参数
	 * @param config Dubbo 配置
	 */
	public static void appendDefProperties(AbstractConfig config){
		appendProperties(config);
	}
	
}
