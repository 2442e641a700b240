/*
 * Encodes a value as its toString text in a fixed charset, UTF-8 by default, and always decodes
 * bytes back into a String, whatever class is requested.
 */
package com.pingan.pafa.common.serialize;

import java.nio.charset.Charset;

public class StringSerialization implements Serialization{
	private Charset charset;
	
	public StringSerialization(){
		charset = Charset.forName("UTF-8");
	}
	public StringSerialization(Charset charset){
		this.charset = charset;
	}

	public Object deserialize(Class<?> clazz, byte[] datas) {
		return new String(datas, charset);
	}

	public byte[] serialize(Object value) {
		// A null value throws NullPointerException here, because toString is called on it.
		return value.toString().getBytes(charset);
	}

}
