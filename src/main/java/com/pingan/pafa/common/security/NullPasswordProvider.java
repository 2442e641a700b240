/*
 * Ignores all configuration and returns the context's default password, throwing when none is set
 * but one is required, and returning null otherwise.
 */
package com.pingan.pafa.common.security;

import java.util.Properties;

/**
 * 直接使用上下文中的默认密码
 */
public class NullPasswordProvider implements PasswordProvider {

    public NullPasswordProvider() {
    }

    public void refreshConfig(Properties properties) {
    }

    public String getPassword(PasswordContext context) {
        if (context.getDefaultPassword() != null) {
            return context.getDefaultPassword();
        } else if (context.isRequired()) {
            throw new PasswordProviderException("Password is null");
        }
        return null;
    }

}
