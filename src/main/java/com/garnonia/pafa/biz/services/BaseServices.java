/*
 * Base class that gives each service a logger; getClass() names the logger after the runtime
 * subclass, not after BaseServices.
 */
package com.garnonia.pafa.biz.services;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of business services: a logger named after the concrete class.
 */
public class BaseServices {

    protected Log logger = LogFactory.getLog(getClass());
}
