/*
 * Converts objects to and from byte arrays using standard Java serialization. Null maps to null in
 * both directions, and any failure surfaces as IllegalArgumentException with the cause attached.
 */
package com.pingan.pafa.common.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.springframework.core.ConfigurableObjectInputStream;
import org.springframework.util.ClassUtils;

/**
 * Java对象序列化工具,反序列化时按当前线程的类装载器解析类.
 */
public class JavaSerializationUtils {

	public static byte[] serialize(Object value) {
		if (value == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			// Flushing pushes the stream's buffered block data into baos before its bytes are
			// taken.
			oos.flush();
		} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to serialize object of type: " + value.getClass().getName()
					+ ",cause:" + ex.getMessage(), ex);
		}
		return baos.toByteArray();
	}

	public static Object deserialize(byte[] datas) {
		if (datas == null) {
			return null;
		}
		try {
			// ConfigurableObjectInputStream resolves classes through Spring's default class
			// loader, normally the thread context loader, so classes visible only to the
			// application loader can still be read.
			ObjectInputStream ois = new ConfigurableObjectInputStream(new ByteArrayInputStream(datas),
					ClassUtils.getDefaultClassLoader());
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to deserialize object,cause:" + ex.getMessage(), ex);
		}
	}

}
