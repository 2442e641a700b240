/*
 * Implements Serialization by handing both directions to JavaSerializationUtils; the clazz
 * argument of deserialize is ignored.
 */
package com.pingan.pafa.common.serialize;

public class JavaSerialization implements Serialization{

	public Object deserialize(Class<?> clazz, byte[] datas) {
		return JavaSerializationUtils.deserialize(datas);
	}

	public byte[] serialize(Object value) {
		return  JavaSerializationUtils.serialize(value);
	}

}
