/*
 * Turns one Pizza configuration entry into an InputStream held fully in memory: the URL gives
 * group and key, Pizza.get supplies the text, and the group decides whether that text is
 * base64-decoded or encoded with Pizza's charset.
 */
package com.pingan.pafa.pizza.classloader;

import com.pingan.pafa.pizza.Pizza;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * 读取Pizza配置内容为输入流: lib、zip组的内容为base64编码,解码后返回;其它按Pizza字符集编码.
 */
public class PizzaContentUtils {

    /**
     * @param pizzaURL 配置地址
     * @param requiredExists 配置不存在时是否抛出异常
     * @return 输入流,配置不存在且非必须时为null
     * @throws PizzaURLException 配置不存在且必须存在时
     */
    public static InputStream toIputStream(PizzaURL pizzaURL, boolean requiredExists) {
        String group = pizzaURL.getPizzaGroup();
        String content = Pizza.get(group, pizzaURL.getPizzaKey());
        if (content == null) {
            if (requiredExists) {
                throw new PizzaURLException("Pizza resource<" + pizzaURL + "> not existed.");
            }
            return null;
        }
        byte[] bytes;
        // Group names are compared exactly, so content under "LIB" is encoded as text, not
        // decoded.
        if ("lib".equals(group) || "zip".equals(group)) {
            bytes = Base64.decodeBase64(content);
        } else {
            bytes = content.getBytes(Pizza.getCharset());
        }
        return new ByteArrayInputStream(bytes);
    }
}
