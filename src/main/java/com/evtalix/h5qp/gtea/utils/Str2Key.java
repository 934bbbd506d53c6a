/*
 * Hashes a string's UTF-8 bytes into a 32-bit int key, mixing each byte by one of two shift rules
 * chosen by its even or odd position; null or empty input gives 0.
 */
package com.evtalix.h5qp.gtea.utils;

public final class Str2Key 
{
	public static final int Make(String str)
	{
		if(str == null || str.length() == 0)
			return 0;

		ByteArray ba = new ByteArray(); 
		ba.writeUTF8Bytes(str);		
		ba.setPosition(0);

		long val = 0xAAAAAAAAL; // 0xaaaaaaaa	
		int i = 0;
		byte b;
		
		while(i < ba.length())
		{
			b = ba.readByte();
			
			if((i & 1) != 0)
				val ^= ~(((val << 11) & (0xFFFFFFFFL)) + ((val >> 5) & (0xFFFFFFFFL) ^ b));
			else
				val ^= (((val << 7) & (0xFFFFFFFFL) ^ b) ^ ((val >> 3) & (0xFFFFFFFFL)));
			
			i++;
		}
		
		ba.dispose();
		
		return (int)(val & (0xFFFFFFFFL));
	}
}
