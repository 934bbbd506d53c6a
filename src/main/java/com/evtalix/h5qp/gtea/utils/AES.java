/*
 * Decrypts Base64 text with AES in ECB mode and PKCS7 padding, deriving a 32-byte key from a
 * string, and returns the UTF-8 plaintext.
 */
package com.evtalix.h5qp.gtea.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
	private static byte[] toMakeKey ( String sKey, int keySize )
	{
		// The key is always 32 bytes. The UTF-8 bytes of sKey are copied in and either truncated
		// or zero-padded, so "abc" gives three key bytes followed by 29 zeros.
		byte[] keyBytes = new byte[keySize];
		try {
			byte[] keyStartBytes = sKey.getBytes("utf8");
			System.arraycopy(keyStartBytes, 0, keyBytes, 0,
				Math.min(keySize, keyStartBytes.length));
		}
		catch (Exception e) {
			
		}
		return keyBytes;
	}
	
	public static String decrypt(String sKey, String cipherText)
	{
		byte[] keyBytes = toMakeKey(sKey, 32);
		// The Base64 decode runs before the try block, so an exception from it reaches the caller,
		// while any cipher or padding failure returns null.
		byte[] cryptedData = Base64.decode(cipherText, Base64.DEFAULT);
		
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] orgBytes = cipher.doFinal(cryptedData);
			return new String(orgBytes, "utf-8");
		} catch (Exception e) {
			return null;
		}
	}
}
