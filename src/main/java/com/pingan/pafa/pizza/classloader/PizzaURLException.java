/*
 * Reports a malformed or empty pizza path from PizzaURL, and can wrap a cause such as
 * MalformedURLException or URISyntaxException.
 */
package com.pingan.pafa.pizza.classloader;

import com.pingan.pafa.pizza.PizzaException;

/**
 * 
 * pizzaURL 异常
 *
 * <pre>
 * 	PizzaURLException
 * </pre>
 *
 */
public class PizzaURLException extends PizzaException{

	/**
	 * serialVersionUID
	 * 
	 */
	private static final long serialVersionUID = -6144475420830258875L;
	
	public PizzaURLException(String msg) {
        super(msg);
    }

    public PizzaURLException(String msg, Throwable th) {
        super(msg, th);
    }

}
