/*
 * Looks up the service client used to call the Action with the given name.
 */
package com.pingan.pafa.papp.esa.client;

import com.garnonia.pafa.appclient.IServiceClient;

/**
 * ActionClient工厂，负责创建ActionClient,该工厂采用缓存机制,需控制ActionName的种类，以使有限的几种 错误出处目标；不建议使用类似随机ActionName的场景
 */
public interface ActionClientFactory {

    IServiceClient get(String actionName);
}
