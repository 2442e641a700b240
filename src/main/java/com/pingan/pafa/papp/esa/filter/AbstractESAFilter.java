/*
 * Base for ESA filters that decide by the requested service ID: match accepts a request when any
 * configured pattern fits that ID, and getOrder reports the Ordered position, lowest precedence
 * unless set. Subclasses supply the filtering itself.
 */
package com.pingan.pafa.papp.esa.filter;

import com.garnonia.pafa.app.dto.ServiceRequest;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.Ordered;
import org.springframework.util.PatternMatchUtils;

/**
 * ESA过滤器基类: 按ESA名称模式(支持*通配)匹配请求, 未配置模式时匹配所有ESA.
 */
public abstract class AbstractESAFilter implements ESAFilter, Ordered {

    protected Log logger = LogFactory.getLog(getClass());

    private List<String> patterns;

    private int order = Ordered.LOWEST_PRECEDENCE;

    @Override
    public boolean match(ServiceRequest request) throws Throwable {
        if (patterns == null || patterns.isEmpty()) {
            return true;
        }
        String esaName = request.getRequestedServiceID();
        // Once patterns are set, a request without a service ID never matches.
        if (esaName == null) {
            return false;
        }
        for (String pattern : patterns) {
            // simpleMatch handles '*' wildcards, e.g. pattern "user.*" matches "user.query" but
            // not "order.query"; the first match wins.
            if (PatternMatchUtils.simpleMatch(pattern, esaName)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
