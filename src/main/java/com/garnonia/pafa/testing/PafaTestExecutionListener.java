/*
 * Spring TestContext listener that wraps each test method in MDC setup and teardown through
 * MDCUtil, and logs the test's class and method name at start.
 */
package com.garnonia.pafa.testing;

import com.garnonia.pafa.utils.MDCUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.support.AbstractTestExecutionListener;

/**
 * Gives each test method its own logging request id (MDC), cleared after the method.
 */
public class PafaTestExecutionListener extends AbstractTestExecutionListener {

    protected Log logger = LogFactory.getLog(getClass());

    @Override
    public void beforeTestMethod(TestContext testContext) throws Exception {
        // Sets a fresh request id with no user id. This runs before the log line, so that line
        // already carries the id.
        MDCUtil.set();
        if (logger.isInfoEnabled()) {
            logger.info("Test<" + testContext.getTestClass().getName() + "." + testContext.getTestMethod().getName() + "> start.");
        }
    }

    @Override
    public void afterTestMethod(TestContext testContext) throws Exception {
        // Clears every MDC value on the thread, not only those set in beforeTestMethod.
        MDCUtil.clear();
    }
}
