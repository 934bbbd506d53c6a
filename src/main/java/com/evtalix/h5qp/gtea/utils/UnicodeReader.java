/*
 * Wraps the stream in a PushbackInputStream that can hold four bytes. The first read calls init,
 * which reads up to four bytes, picks the encoding and pushes back the bytes that are not part of
 * a mark. It then builds the InputStreamReader that every later read goes through.
 */
package com.evtalix.h5qp.gtea.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text whose encoding is given by a byte-order mark (UTF-8, UTF-16 BE/LE, UTF-32 BE/LE),
 * skipping the mark; without one it decodes with the default encoding.
 */
public class UnicodeReader extends Reader
{
	private static final int BOM_SIZE = 4;
	private final PushbackInputStream in;
	private final String defaultEnc;
	private InputStreamReader reader = null;

	public UnicodeReader(InputStream in, String defaultEnc)
	{
		this.in = new PushbackInputStream(in, BOM_SIZE);
		this.defaultEnc = defaultEnc;
	}

	private void init() throws IOException
	{
		if (reader != null) return;
		byte[] bom = new byte[BOM_SIZE];
		int n = 0, r;
		while (n < BOM_SIZE && (r = in.read(bom, n, BOM_SIZE - n)) > 0) n += r;
		int b0 = bom[0] & 0xff, b1 = bom[1] & 0xff, b2 = bom[2] & 0xff, b3 = bom[3] & 0xff;
		String enc = defaultEnc;
		int skip = 0;
		// UTF-32LE is tested before UTF-16LE because its mark begins with the same two bytes, FF
		// FE.
		if (n >= 4 && b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF) { enc = "UTF-32BE"; skip = 4; }
		else if (n >= 4 && b0 == 0xFF && b1 == 0xFE && b2 == 0 && b3 == 0) { enc = "UTF-32LE"; skip = 4; }
		else if (n >= 3 && b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) { enc = "UTF-8"; skip = 3; }
		else if (n >= 2 && b0 == 0xFE && b1 == 0xFF) { enc = "UTF-16BE"; skip = 2; }
		else if (n >= 2 && b0 == 0xFF && b1 == 0xFE) { enc = "UTF-16LE"; skip = 2; }
		// For example, a UTF-8 mark uses three of the four bytes read, and the fourth, a content
		// byte, is pushed back.
		if (n > skip) in.unread(bom, skip, n - skip);
		reader = new InputStreamReader(in, enc);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		init();
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException
	{
		if (reader != null) reader.close();
		else in.close();
	}
}
