/*
 * Two-way conversion of a field value: parse reads text into an object, print writes it back.
 */
package com.pingan.pafa.common.beans.format;

/**
 * 属性值转换器
 */
public interface FieldFormatter {
    Object parse(String text);

    String print(Object obj);
    
}
