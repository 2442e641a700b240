/*
 * Builds multi-line text of key=value pairs for log output. append returns the builder so calls
 * chain, and each pair starts on a new tab-indented line, so the text begins with a newline and a
 * null value prints as null.
 */
package com.pingan.pafa.pizza.utils;

/**
 * 用于日志输出的键值对格式化,每项一行: "\n\tkey=value".
 */
public class FomatterStringBuilder {

    private final StringBuilder builder = new StringBuilder();

    public FomatterStringBuilder() {
    }

    public FomatterStringBuilder(String key, Object value) {
        append(key, value);
    }

    public FomatterStringBuilder append(String key, Object value) {
        builder.append("\n\t").append(key).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
