package com.midabex.homebuh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object (the SMS template lists) into a string for the preferences and
 * back: Java serialization, then Base64.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return Base64.encodeBytes(bytes.toByteArray(), 0);
	}

	// null or an empty string gives null
	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0)
			return null;
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, 0)));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
