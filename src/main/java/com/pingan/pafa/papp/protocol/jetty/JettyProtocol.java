/*
 * Jetty-backed protocol that has a Spring lifecycle, resolves a servlet context and exposes its
 * Jetty ContextHandler.
 */
package com.pingan.pafa.papp.protocol.jetty;

import com.pingan.pafa.papp.web.support.ServletContextResolver;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.springframework.context.Lifecycle;

public interface JettyProtocol extends Lifecycle, ServletContextResolver {
    ContextHandler getContext();
}
