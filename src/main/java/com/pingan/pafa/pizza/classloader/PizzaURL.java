/*
 * Parses and holds a pizza address made of a group and a key, written as pizza:/group/key. Both
 * constructors check the path against one regex. The object can become a java.net URL backed by
 * PizzaURLStreamHandler, be read as a stream or reader through PizzaContentUtils, or be checked
 * for existence through Pizza. Equality and hashing use the rebuilt path, so two instances naming
 * the same group and key are equal.
 */
package com.pingan.pafa.pizza.classloader;

import com.pingan.pafa.pizza.Pizza;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

public class PizzaURL {
	public static String PIZZA_URL_PREFIX = "pizza:";
	private static PizzaURLStreamHandler pizzaURLStreamHandler = new PizzaURLStreamHandler();
	// ^/[\w\-]+/[\w\-\.\#]+$
	private static final String PIZZA_PATH_PATTERN_STRING = "^/[\\w\\-]+/[\\w\\-\\.\\#]+$";
	/**
	 * The pattern allows exactly two segments: a group of word characters or hyphens, then a key
	 * that may also hold dots and '#'. For example, /papp/app.ibatis.xml matches, while /a/b/c and
	 * /papp/ do not.
	 */
	private static final Pattern PIZZA_PATH_PATTERN = Pattern
			.compile(PIZZA_PATH_PATTERN_STRING);
	private String pizzaKey;
	private String pizzaGroup;

	private static void checkPizzaPath(String pizzaPath) {
		if (pizzaPath == null) {
			throw new PizzaURLException("pizzaPath is null.");
		}
		if (!PIZZA_PATH_PATTERN.matcher(pizzaPath).matches()) {
			throw new PizzaURLException("PizzaPath=" + pizzaPath
					+ " format error,Not matched by regex="
					+ PIZZA_PATH_PATTERN_STRING + ".");
		}
	}
	
	public static PizzaURL valueOf(String path) {
		return new PizzaURL(path);
	}
	
	public static PizzaURL valueOf(String pizzaGroup,String pizzaKey) {
	    return new PizzaURL(pizzaGroup,pizzaKey);
	}
	
	/**
	 * Example: " pizza:papp/x.xml" is trimmed and loses its prefix, giving "papp/x.xml". A leading
	 * slash is then added, giving "/papp/x.xml", which passes the regex and is split at the last
	 * slash into group papp and key x.xml.
	 */
	public PizzaURL(String path) {
		if (path == null || (path = path.trim()).length() == 0) {
			throw new PizzaURLException("pizzaPath is null");
		}
		if (path.startsWith(PIZZA_URL_PREFIX)) {
			path = path.substring(PIZZA_URL_PREFIX.length());
		}
		if(!path.startsWith("/")){
		    path = "/" + path;
		}
		checkPizzaPath(path);
		int idx = path.lastIndexOf('/');
		String group = path.substring(1, idx);
		String key = path.substring(idx + 1);
		if (group == null || (group = group.trim()).length() == 0) {
			throw new PizzaURLException("pizzaGroup is null");
		}
		if (key == null || (key = key.trim()).length() == 0) {
			throw new PizzaURLException("key is null");
		}
		this.pizzaGroup = group;
		this.pizzaKey = key;
	}

	public PizzaURL(String pizzaGroup,String pizzaKey) {
        // Both values are trimmed before the path is built. The key is checked first, so when both
        // are missing the message names the key.
        if (pizzaKey == null || (pizzaKey = pizzaKey.trim()).length() == 0) {
            throw new PizzaURLException("pizzaKey is null");
        }
        if (pizzaGroup == null || (pizzaGroup = pizzaGroup.trim()).length() == 0) {
            throw new PizzaURLException("pizzaGroup is null");
        }

        String pizzaPath = "/" + pizzaGroup + "/" + pizzaKey;
        checkPizzaPath(pizzaPath);
        this.pizzaGroup = pizzaGroup;
        this.pizzaKey = pizzaKey;
    }
	
	public String getPizzaKey() {
		return pizzaKey;
	}

	public void setPizzaKey(String pizzaKey) {
		this.pizzaKey = pizzaKey;
	}

	public String getPizzaGroup() {
		return pizzaGroup;
	}

	public void setPizzaGroup(String pizzaGroup) {
		this.pizzaGroup = pizzaGroup;
	}	

	public URL toJavaURL() {
        try {
            // The handler is passed to the URL directly, so the pizza protocol needs no global
            // registration. Opening a connection on the result creates a PizzaURLConnection.
            return new URL("pizza", null, -1, getPizzaPath(), pizzaURLStreamHandler);
        } catch (MalformedURLException e) {
            throw new PizzaURLException(e.getMessage(), e);
        }
	}

	public InputStream getInputStream() {
        // Passes true, so existence is required, as in the other no-argument read methods.
        return PizzaContentUtils.toIputStream(this, true);
	}
	
	public InputStream getInputStream(boolean requriedExists) {
	    return PizzaContentUtils.toIputStream(this, requriedExists);
	}
	
	public Reader getReader() {
		return getReader(true);
	}
	
	public Reader getReader(boolean requriedExists) {
		InputStream is = PizzaContentUtils.toIputStream(this, requriedExists);
		if(is != null) {
			return new InputStreamReader(is,Pizza.getCharset());
		}
		// Returned only when PizzaContentUtils gives no stream, which can happen when
		// requriedExists is false.
		return null;
	}
	
	public long contentLength() throws IOException {
		InputStream is = getInputStream();
		// Gives -1 when there is no stream. Otherwise it gives available(), the number of bytes
		// readable without blocking.
		return is == null ? -1L : is.available();
	}

	public URI toJavaURI() {
		try {
            return toJavaURL().toURI();
        } catch (URISyntaxException e) {
            throw new PizzaURLException(e.getMessage(), e);
        }
	}
	
	public boolean exists() {
		return Pizza.exists(this.pizzaGroup, this.pizzaKey);
	}
	
	public String getPizzaPath() {
	    return "/" + pizzaGroup + "/" + pizzaKey;
	}
	
	@Override
	public String toString() {
	    return PIZZA_URL_PREFIX + getPizzaPath();
	}
	
	@Override
	public int hashCode() {
	    return getPizzaPath().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
	    if(obj != null && obj instanceof PizzaURL) {
	        // Compares the pizza:/group/key string forms rather than the fields one by one.
	        return obj.toString().equals(toString());
	    }
	    return false;
	}
}
