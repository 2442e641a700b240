/*
 * Adapts a PizzaURL to Spring's Resource abstraction, so content addressed by a pizza path, or by
 * a group and key, can be loaded wherever Spring expects a Resource. Stream access, existence
 * checks and URI/URL conversion pass straight to the wrapped PizzaURL. The class loader is only
 * stored and handed back by its getter.
 */
package com.pingan.pafa.pizza.spring;

import com.garnonia.pafa.app.lwc.core.util.ClassUtils;
import com.pingan.pafa.pizza.classloader.PizzaURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.AbstractResource;

/**
 * 与传统的Spring {@link org.springframework.core.io.Resource} 不同，PizzaResource基于 {@link PizzaURL}
 */
public class PizzaResource extends AbstractResource {
	
	private final PizzaURL pizzaURL;
	private final ClassLoader classLoader;
	
	/**
	 * Constructors that take no class loader call ClassUtils.getDefaultClassLoader() at
	 * construction time.
	 */
	public PizzaResource(String pizzaPath) {
		this(pizzaPath, ClassUtils.getDefaultClassLoader());
	}
	
	public PizzaResource(String pizzaPath, ClassLoader classLoader) {
		this.pizzaURL = new PizzaURL(pizzaPath);
		this.classLoader = classLoader;
	}

	public PizzaResource(PizzaURL pizzaURL) {
		this.pizzaURL = pizzaURL;
		this.classLoader = ClassUtils.getDefaultClassLoader();
	}

	public PizzaResource(PizzaURL pizzaURL, ClassLoader classLoader) {
		this.pizzaURL = pizzaURL;
		this.classLoader = classLoader;
	}

	public PizzaResource(String pizzaGroup, String pizzaKey) {
		this.pizzaURL = new PizzaURL(pizzaGroup, pizzaKey);
		this.classLoader = ClassUtils.getDefaultClassLoader();
	}

	public PizzaResource(String pizzaGroup, String pizzaKey, ClassLoader classLoader) {
		this.pizzaURL = new PizzaURL(pizzaGroup, pizzaKey);
		this.classLoader = classLoader;
	}
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		return pizzaURL.getInputStream();
	}

	@Override
	public boolean exists() {
		return pizzaURL.exists();
	}
	
	@Override
	public long contentLength() throws IOException {
		// Each call opens a fresh stream, so asking for the length costs a full open and close of
		// the underlying content.
		InputStream is = pizzaURL.getInputStream();
		// Returns -1 when the URL gives no stream; otherwise the bytes available without blocking
		// on a newly opened stream, which is closed again.
		try {
			return (is == null ? -1 : is.available());
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	@Override
	public long lastModified() throws IOException {
		// No modification time is tracked, so every instance reports -1.
		return -1;
	}
	
	@Override
	public URI getURI() throws IOException {
		return pizzaURL.toJavaURI();
	}
	
	@Override
	public URL getURL() throws IOException {
		return pizzaURL.toJavaURL();
	}
	
	/**
	 * The pizza key serves as the filename, not the last segment of a path.
	 */
	public String getFilename() {
		return pizzaURL.getPizzaKey();
	}
	
	public String getDescription() {
		return pizzaURL.toString();
	}

	public PizzaURL getPizzaURL() {
		return pizzaURL;
	}
	
	
	
}
