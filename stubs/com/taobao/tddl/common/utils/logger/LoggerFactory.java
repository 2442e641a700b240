/*
 * Stand-in for TDDL's logger factory: not the real library; it wraps commons-logging.
 */
package com.taobao.tddl.common.utils.logger;

import org.apache.commons.logging.LogFactory;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LogFactory.getLog(clazz));
    }
}
