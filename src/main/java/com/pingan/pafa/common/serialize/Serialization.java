/*
 * Turns any object into bytes and back; deserialize also receives a target class hint.
 */
package com.pingan.pafa.common.serialize;

public interface Serialization {
	byte[] serialize(Object value);
	Object deserialize(Class<?> clazz,byte[] datas);
}
