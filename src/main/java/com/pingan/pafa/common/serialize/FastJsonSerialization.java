/*
 * Serializes objects to fastjson JSON bytes and parses bytes back into the requested class,
 * passing null through unchanged in both directions.
 */
package com.pingan.pafa.common.serialize;

import com.alibaba.fastjson.JSON;

/**
 * JSON序列化(fastjson, UTF-8)
 */
public class FastJsonSerialization implements Serialization {

	public byte[] serialize(Object value) {
		if (value == null) {
			return null;
		}
		return JSON.toJSONBytes(value);
	}

	public Object deserialize(Class<?> clazz, byte[] datas) {
		if (datas == null) {
			return null;
		}
		return JSON.parseObject(datas, clazz);
	}

}
