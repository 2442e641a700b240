/*
 * Lets java.net.URL objects built by PizzaURL open a PizzaURLConnection for the pizza protocol.
 */
package com.pingan.pafa.pizza.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class PizzaURLStreamHandler extends URLStreamHandler { 
    @Override
    protected URLConnection openConnection(URL u) throws IOException { 
        return new PizzaURLConnection(u); 
    } 
}
