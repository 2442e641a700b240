/*
 * Test helper that serializes any object to a JSON string with fastjson.
 */
package com.garnonia.pafa.testing;

import com.alibaba.fastjson.JSON;

/**
 * Helpers for tests.
 */
public class MockTools {

    protected String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
