/*
 * Contract for password sources: refreshConfig applies new properties, and getPassword resolves a
 * password for a PasswordContext.
 */
package com.pingan.pafa.common.security;

import java.util.Properties;

public interface PasswordProvider {

    public void refreshConfig(Properties properties) throws PasswordProviderException;

    /**
     * @param context 密码获取接口上下文
     * @return 密码
     * @throws PasswordProviderException
     */
    public String getPassword(PasswordContext context) throws PasswordProviderException;
    
}
