/*
 * Stand-in for the ESG gateway context: not the real library. It keeps one handler per exported
 * web context, keyed by the context's display name (a SAR context's display name is the SAR
 * name), and routes a request by the first segment of its path within the web application,
 * e.g. /demo/user/get goes to the handler exported for "demo"; 404 when none matches.
 */
package com.garnonia.esg.rpc.protocol.springrest;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;

public class ESGContext {

    private static final Log logger = LogFactory.getLog(ESGContext.class);

    private static volatile ESGContext instance;

    private final Map<String, ESGInterfaceHandler> handlers = new ConcurrentHashMap<String, ESGInterfaceHandler>();

    /**
     * Initialised once; later calls keep the first context and its exported handlers. The stand-in
     * needs nothing from the gateway config or the servlet context beyond logging them.
     */
    public static synchronized void init(Properties properties, ServletContext servletContext) {
        if (instance == null) {
            instance = new ESGContext();
            logger.info("ESGContext initialized,servletContext=" + servletContext + ",config=" + properties);
        }
    }

    public static ESGContext getInstance() {
        ESGContext context = instance;
        if (context == null) {
            throw new IllegalStateException("ESGContext not initialized.");
        }
        return context;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String name = resolveName(request);
        ESGInterfaceHandler handler = (name == null) ? null : handlers.get(name);
        if (handler == null) {
            logger.warn("No ESG handler for URI [" + request.getRequestURI() + "]");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        handler.service(request, response);
    }

    public void doExport(WebApplicationContext context, ESGInterfaceHandler handler) {
        handlers.put(context.getDisplayName(), handler);
        logger.info("ESG exported<" + context.getDisplayName() + ">.");
    }

    public void unexport(WebApplicationContext context) {
        if (handlers.remove(context.getDisplayName()) != null) {
            logger.info("ESG unexported<" + context.getDisplayName() + ">.");
        }
    }

    /**
     * First segment of the request URI after the context path.
     */
    private String resolveName(HttpServletRequest request) {
        String path = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (path == null) {
            return null;
        }
        if (contextPath != null && path.startsWith(contextPath)) {
            path = path.substring(contextPath.length());
        }
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        String name = (end < 0) ? path.substring(start) : path.substring(start, end);
        return name.length() == 0 ? null : name;
    }
}
