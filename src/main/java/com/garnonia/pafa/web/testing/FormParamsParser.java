/*
 * Splits the text on '&', splits each pair at its first '=', decodes both parts, and groups
 * repeated names in first-seen order. Each name's list is then turned into an array. For example,
 * "a=1&b=x%20y&a=2" gives {a=[1, 2], b=[x y]}, and null input gives an empty map.
 */
package com.garnonia.pafa.web.testing;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses form-encoded text ("a=1&b=x%20y&a=2") into request parameters, UTF-8 decoded, in order.
 * A name without '=' gets the empty value.
 */
public class FormParamsParser {

    private static final String CHARSET = "UTF-8";

    public Map<String, String[]> parse(String formParams) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (formParams != null) {
            for (String pair : formParams.split("&")) {
                // Empty segments, from "&&" or a trailing '&', are skipped.
                if (pair.trim().length() == 0) {
                    continue;
                }
                int idx = pair.indexOf('=');
                // Only the first '=' splits the pair, so "a=b=c" gives name a and value "b=c".
                // Names are trimmed after decoding, but values keep their spaces.
                String name = decode(idx < 0 ? pair : pair.substring(0, idx)).trim();
                String value = idx < 0 ? "" : decode(pair.substring(idx + 1));
                // A pair such as "=5" has an empty name and is dropped.
                if (name.length() == 0) {
                    continue;
                }
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(name, list);
                }
                list.add(value);
            }
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }

    private String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space, and a malformed '%' escape throws
            // IllegalArgumentException.
            return URLDecoder.decode(text, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch exists only to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
