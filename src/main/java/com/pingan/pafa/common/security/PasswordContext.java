/*
 * Holds the inputs of one password lookup: a fixed key, plus an optional default password and a
 * required flag set through setters that return this for chaining, e.g. new
 * PasswordContext(k).setRequired(true).
 */
package com.pingan.pafa.common.security;

/**
 * 密码获取上下文: 密码键、默认密码及是否必须取得密码.
 */
public class PasswordContext {

    private final String key;

    private String defaultPassword;

    /**
     * Stays false unless setRequired(true) is called.
     */
    private boolean required;

    public PasswordContext(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public PasswordContext setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public PasswordContext setRequired(boolean required) {
        this.required = required;
        return this;
    }

}
