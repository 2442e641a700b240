package com.pingan.pafa.papp.esa;

import com.garnonia.pafa.app.biz.ac.ApplicationController;

/**
 * ESA服务调度器
 */
public interface ESADispatcher extends ApplicationController, ESAsExportResolver {
}
