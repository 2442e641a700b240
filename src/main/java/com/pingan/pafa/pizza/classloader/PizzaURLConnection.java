/*
 * Serves a Pizza configuration item through the standard URL connection API. The URL path is
 * parsed once into a PizzaURL when the connection is created, connect only sets the connected
 * flag, and each getInputStream call asks the PizzaURL for a stream again.
 */
package com.pingan.pafa.pizza.classloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * "pizza:"协议的URL连接,内容取自Pizza配置 /group/key.
 */
public class PizzaURLConnection extends URLConnection {

    private final PizzaURL pizzaURL;

    public PizzaURLConnection(URL url) {
        super(url);
        this.pizzaURL = PizzaURL.valueOf(url.getPath());
    }

    @Override
    public void connect() throws IOException {
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        InputStream is = pizzaURL.getInputStream(false);
        // A null stream means the item is absent; it is reported as FileNotFoundException so URL
        // callers see it like a missing file.
        if (is == null) {
            throw new FileNotFoundException("Pizza resource<" + pizzaURL + "> not existed.");
        }
        return is;
    }
}
