/*
 * Routes a web request through filters and then to the SARs. setApplicationContext collects and
 * sorts every WebFilter bean once. dispatch picks the filters whose patterns fit the request path
 * and builds a one-shot FilterChain over them. The chain ends with a PAppWebRequestHandler for the
 * given SARs, and an IOException from it surfaces as ServletException.
 */
package com.pingan.pafa.papp.web;

import com.pingan.pafa.papp.sar.SARContext;
import com.pingan.pafa.papp.web.filter.WebFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.OrderComparator;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.util.UrlPathHelper;

/**
 * PApp默认的Web请求分发器: 先执行路径匹配的WebFilter(按order排序), 再由{@link PAppWebRequestHandler}交给SAR处理.
 */
public class PAppWebDispatcherBean implements PAppWebDispatcher, ApplicationContextAware {

	private final PathMatcher pathMatcher = new AntPathMatcher();

	private final UrlPathHelper urlPathHelper = new UrlPathHelper();

	private boolean commonFilterEnable = true;

	private List<WebFilter> filters;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Collected only here, so WebFilter beans added later are not seen; OrderComparator puts
		// lower order values first.
		filters = new ArrayList<WebFilter>(applicationContext.getBeansOfType(WebFilter.class).values());
		OrderComparator.sort(filters);
	}

	@Override
	public void dispatch(final List<SARContext> sars, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// Path inside the application without the context path, e.g. "/app/user/list" under
		// context "/app" gives "/user/list".
		final String path = urlPathHelper.getPathWithinApplication(request);
		final List<WebFilter> matched = new ArrayList<WebFilter>();
		if (commonFilterEnable && filters != null) {
			for (WebFilter filter : filters) {
				List<String> patterns = filter.getPatterns();
				if (patterns != null) {
					for (String pattern : patterns) {
						if (pathMatcher.match(pattern, path)) {
							matched.add(filter);
							break;
						}
					}
				}
			}
		}
		FilterChain chain = new FilterChain() {
			// Each filter calls chain.doFilter to go on; a filter that does not call it ends the
			// request there, and the handler never runs.
			private int index = 0;

			@Override
			public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
				if (index < matched.size()) {
					matched.get(index++).doFilter(req, resp, this);
					return;
				}
				PAppWebRequestHandler handler = new PAppWebRequestHandler(sars);
				try {
					handler.handleRequest((HttpServletRequest) req, (HttpServletResponse) resp);
				} catch (IOException ex) {
					throw ex;
				} catch (ServletException ex) {
					throw ex;
				} catch (Exception ex) {
					// Other exceptions are wrapped so that doFilter throws only the two servlet
					// types.
					throw new ServletException(ex.getMessage(), ex);
				} finally {
					// clear runs whether the handler returns or throws.
					handler.clear();
				}
			}
		};
		try {
			chain.doFilter(request, response);
		} catch (IOException ex) {
			throw new ServletException(ex.getMessage(), ex);
		}
	}

	public void setCommonFilterEnable(boolean commonFilterEnable) {
		this.commonFilterEnable = commonFilterEnable;
	}
}
