/*
 * Turns a Serializable object into a string of lowercase letters and back again. Java
 * serialization produces the bytes, and encodeBytes writes each byte as two letters from 'a' to
 * 'p', one for each 4-bit half. deserialize reverses both steps, and any failure is rethrown as an
 * IOException that carries only the original message.
 */
package com.torlafen.gorequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {
	public static String serialize( Serializable obj ) throws IOException {
		// A null object becomes an empty string, and deserialize turns that back into null.
		if (obj == null)
			return "";
		try {
			ByteArrayOutputStream	serialObj  = new ByteArrayOutputStream();
			ObjectOutputStream		objStream = new ObjectOutputStream(serialObj);
			objStream.writeObject(obj);
			objStream.close();
			return encodeBytes(serialObj.toByteArray());
		}
		catch ( Exception e ) {
			throw new IOException( e.getMessage() );
		}
	}

	public static Object deserialize( String str ) throws IOException {
		if (( str == null ) || ( str.length() == 0 ))
			return null;
		try {
			ByteArrayInputStream serialObj        = new ByteArrayInputStream( decodeBytes( str ));
			ObjectInputStream    objStream = new ObjectInputStream( serialObj ); 
			return objStream.readObject();
		}
		catch ( Exception e ) {
			throw new IOException( e.getMessage() );
		}
	}

	public static String encodeBytes( byte[] bytes ) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// For byte 0x3C this appends 'd' (3) and then 'm' (12). The & 0xF drops the
			// sign-extended bits of negative bytes.
			strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
			strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
		}
		return strBuf.toString();
	}

	public static byte[] decodeBytes( String str ) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i+=2)
		{
			char c = str.charAt(i);
			// "dm" gives 3 << 4 = 48, and adding 12 on the next step gives 60, which is 0x3C.
			bytes[i/2] = (byte) ((c - 'a') << 4);
			c = str.charAt(i+1);
			bytes[i/2] += (c - 'a');
		}
		return bytes;
	}
}
