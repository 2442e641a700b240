/*
 * Builds the JNDI environment for a lookup template from an injected property set plus the url,
 * user and password fields. setEnvironment only stores the given properties. afterPropertiesSet
 * then adds the fields, a default context factory and a password fetched from the default password
 * provider, and passes the result to the parent's setEnvironment, so it must run after every
 * setter.
 */
package com.pingan.pafa.pizza.jndi;

import com.garnonia.pafa.app.lwc.core.naming.JndiTemplate;
import com.pingan.pafa.common.security.PasswordContext;
import com.pingan.pafa.common.security.PasswordProviderFactory;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Lazy;

@Lazy(true)
public class CyberJndiTemplate extends JndiTemplate implements InitializingBean {

    private String url;
    private String user;
    private String password;
    private Properties _properties;

    @Override
    public void setEnvironment(Properties properties) {
        _properties = properties;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // With no injected environment a new empty set is used; an injected one is changed in
        // place.
        Properties properties = _properties;
        if (properties == null) properties = new Properties();

        initProperties(properties);

        super.setEnvironment(properties);
    }

    private void initProperties(Properties properties) {
        if (url != null) properties.put(InitialContext.PROVIDER_URL, url);
        if (user != null) properties.put(InitialContext.SECURITY_PRINCIPAL, user);
        if (password != null) properties.put(InitialContext.SECURITY_CREDENTIALS, password);

        if (properties.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
        }

        // Reads the effective values back: a non-null field overrides the environment, and a null
        // field takes the environment's value.
        user = properties.getProperty(InitialContext.SECURITY_PRINCIPAL);
        password = properties.getProperty(InitialContext.SECURITY_CREDENTIALS);

        String passwordKey = properties.getProperty("password.key");
        // The provider is asked by password.key if set, else by the user name; the configured
        // password is only its default.
        if (passwordKey == null) passwordKey = user;

        password = PasswordProviderFactory.getDefaultProvider().getPassword(
                new PasswordContext(passwordKey).setDefaultPassword(password).setRequired(true));
        properties.put(InitialContext.SECURITY_CREDENTIALS, password);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
