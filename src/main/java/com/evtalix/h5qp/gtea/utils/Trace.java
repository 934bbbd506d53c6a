/*
 * Concatenates any number of values into one message and logs it under the shared tag, at debug
 * level for info and at error level for error.
 */
package com.evtalix.h5qp.gtea.utils;

import android.util.Log;

public class Trace 
{
	public static final String TAG = "gtea";
 	
	public static void info(Object...out) 
	{
		StringBuilder b = new StringBuilder();
		
		for(Object s : out)
		{
			b.append(s);
		} 
		
		Log.d(TAG, new String(b));
	}
	
	public static void error(Object...out) 
	{
		StringBuilder b = new StringBuilder();
		
		for(Object s : out)
		{
			b.append(s);
		} 
		
		Log.e(TAG, new String(b));
	}
}
