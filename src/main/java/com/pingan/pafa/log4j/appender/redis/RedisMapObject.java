/*
 * A HashMap that is its own NoSqlObject: each set call stores a field directly in the map, and
 * unwrap returns the map itself, so RedisConnection can push it to a queue without conversion.
 */
package com.pingan.pafa.log4j.appender.redis;

import com.pingan.pafa.log4j.appender.NoSqlObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class RedisMapObject extends HashMap<String, Object> implements NoSqlObject<RedisMapObject> {
    private static final long serialVersionUID = 1L;

    @Override
    public void set(String field, Object value) {
    	super.put(field, value);
    }

    @Override
    public void set(String field, NoSqlObject<RedisMapObject> value) {
    	// A nested object is stored as its unwrapped RedisMapObject, giving a map inside a map.
    	super.put(field, value.unwrap());
    }

    @Override
    public void set(String field, Object[] values) {
        // The array's elements are copied into a new ArrayList, so later changes to the array
        // don't affect the stored field.
        final List<Object> list = new ArrayList<>();
        Collections.addAll(list, values);
        super.put(field, list);
    }

    @Override
    public void set(String field, NoSqlObject<RedisMapObject>[] values) {
    	final List<Object> list = new ArrayList<>();
        for (final NoSqlObject<RedisMapObject> value : values) {
            // Each element is stored unwrapped, so the field holds a list of maps.
            list.add(value.unwrap());
        }
        super.put(field, list);
    }

    @Override
    public RedisMapObject unwrap() {
        return this;
    }
}
