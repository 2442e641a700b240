/*
 * Runs an embedded Jetty server as a Spring SmartLifecycle bean. The single context handler, built
 * in the constructor, marks every request handled and passes it to the PApp singleton. start
 * creates and starts a server bound to host and port; stop halts it and clears the field, and
 * isRunning reports whether a server is held. These three are synchronized on the bean, and
 * setHost and setPort take effect only on the next start.
 */
package com.pingan.pafa.papp.protocol.jetty;

import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.PAppException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.springframework.context.SmartLifecycle;

/**
 * 内嵌Jetty的HTTP协议: 每个请求交给{@link PApp#handleWebRequest}, 未分发的请求回答404.
 */
public class JettyProtocolBean implements JettyProtocol, SmartLifecycle {

	private Log logger = LogFactory.getLog(getClass());

	private String host = "127.0.0.1";

	private int port = 8080;

	private Server server;

	/**
	 * One context serves every server this bean starts, so handlers added through getContext
	 * remain across a stop and restart.
	 */
	private final ContextHandler context = new ContextHandler("/");

	public JettyProtocolBean() {
		context.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				// Marked handled first, so Jetty passes the request to no other handler, even when
				// a 404 is sent.
				baseRequest.setHandled(true);
				if (!PApp.getInstance().handleWebRequest(request, response)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		});
	}

	@Override
	public ContextHandler getContext() {
		return context;
	}

	@Override
	public ServletContext resolveServletContext() {
		return context.getServletContext();
	}

	@Override
	public synchronized void start() {
		if (server != null) {
			return;
		}
		Server newServer = new Server();
		ServerConnector connector = new ServerConnector(newServer);
		connector.setHost(host);
		connector.setPort(port);
		newServer.addConnector(connector);
		newServer.setHandler(context);
		try {
			newServer.start();
		} catch (Exception ex) {
			throw new PAppException("Jetty startup on " + host + ":" + port + " error:" + ex.getMessage(), ex);
		}
		// The field is set only after a successful start, so a failed start leaves isRunning false
		// and a later start tries again.
		server = newServer;
		logger.info("Jetty started on http://" + host + ":" + port + "/");
	}

	@Override
	public synchronized void stop() {
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (Exception ex) {
			logger.error("Jetty stop error:" + ex.getMessage(), ex);
		}
		// Cleared even when stop throws, so the bean counts as stopped and the next start builds a
		// new server.
		server = null;
	}

	@Override
	public synchronized boolean isRunning() {
		return server != null;
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable callback) {
		stop();
		callback.run();
	}

	@Override
	public int getPhase() {
		// Highest phase: among lifecycle beans, this one starts last and stops first.
		return Integer.MAX_VALUE;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
