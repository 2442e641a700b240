/*
 * Stand-in for TDDL's logger: not the real library; it writes to a commons-logging Log.
 */
package com.taobao.tddl.common.utils.logger;

import org.apache.commons.logging.Log;

public class Logger {

    private final Log log;

    Logger(Log log) {
        this.log = log;
    }

    public void error(Throwable e) {
        log.error(e.getMessage(), e);
    }
}
