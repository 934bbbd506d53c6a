/*
 * Growable byte buffer with one shared cursor for reads and writes, similar to the ActionScript
 * ByteArray. m_nLength marks the end of valid data and m_nBuffSize is the allocated capacity,
 * which grows by half each time more is needed. Fixed-width integers follow m_bLittleEndian, which
 * is little-endian by default, while the 29-bit variable-length integers are always written with
 * the most significant group first. Strings are written and read as UTF-8 byte sequences.
 */
package com.evtalix.h5qp.gtea.utils;

/**
 * ByteArray is the compatible native type which is aligned with normal ByteArray
 * */
public final class ByteArray
{
	//---------- Properties 
	private byte[]	m_Data		= null;
    private int		m_nBuffSize	= 0;
    private int		m_nLength	= 0;
    private int		m_nPosition	= 0;
    private boolean	m_bLittleEndian = true;
    
    /******************************************************************************************************
     **	ConstructorFunctions
     */
	public ByteArray()
	{
		m_nPosition	= 0;
        m_nLength	= 0;
		m_nBuffSize = 4096;
        m_Data = new byte[m_nBuffSize];
	}
	public ByteArray(byte[] orgData)
	{
		m_nPosition = 0;
        m_nLength = 0;
		m_nBuffSize = 4096;
        if (orgData == null)
            m_Data = new byte[m_nBuffSize];
        else
        {
            // Only grows the capacity count before the array is allocated, so the copy below fits.
            // For example, 5000 bytes raises 4096 to 6144.
            ChkBufSize(orgData.length);
			m_Data = new byte[m_nBuffSize];
            System.arraycopy(orgData, 0, m_Data, 0, orgData.length);
            m_nLength = orgData.length;
        }
	}
    public byte[] cloneRawData()
    {
        byte[] ret = new byte[m_nLength];
        System.arraycopy(m_Data, 0, ret, 0, m_nLength);
        return ret;
    }
    private void ChkBufSize(int newSize)
    {
        if (newSize <= m_nBuffSize)
            return;
        while (m_nBuffSize < newSize)
        {
            // Growth is by a factor of 1.5 per step: 4096 becomes 6144, then 9216, until the
            // requested size fits.
            m_nBuffSize = (m_nBuffSize * 3) / 2;
        }
    }
    private void ResizeBuf(int newSize)
    {
        if (newSize <= m_nBuffSize)
            return;
        while (m_nBuffSize < newSize)
        {
            m_nBuffSize = (m_nBuffSize * 3) / 2;
        }
        byte[] b = new byte[m_nBuffSize];
        // Only the first m_nLength bytes are copied into the new array, because bytes beyond the
        // length hold no valid data.
        System.arraycopy(m_Data, 0, b, 0, m_nLength);
        m_Data = b;
    }
    
    /**************************************************************************************
     * Properties
     ******************************************************************************************************
     **	Properties
     */
	public int	bytesAvailable()// readonly
	{
		return (m_nLength - m_nPosition);
	}
	public int length()// readonly
	{   
		return m_nLength;
	}
	public boolean getLittleEndian()
	{   
		return m_bLittleEndian;
	}
	public void setLittleEndian(boolean val)
	{   
		m_bLittleEndian = val;
	}
	public int getPosition()
	{   
		return m_nPosition;
	}
	public void setPosition(int val)
	{
		// A value at or beyond the length is clamped to the length, which leaves nothing to read.
		if(val >= m_nLength)
			m_nPosition = m_nLength;
		else
			m_nPosition = val;
	}
	
	/**************************************************************************************
	 ******************************************************************************************************
     **	MemberFunctions
     */
	public void clear()
	{
		// The allocated buffer is kept for reuse; only the cursor and length are reset.
		m_nPosition	= 0;
		m_nLength	= 0;
	}
	public void dispose()
	{
		m_nPosition	= 0;
        m_nLength	= 0;
		m_nBuffSize = 0;
        m_Data = null;
	}

	// this returns a byte from array of bytes
	public byte readByte() { return m_Data[m_nPosition++]; }
	
	// this writes a byte to array of bytes
	public void writeByte(byte value)
	{ 
		// Writing at a position before the end overwrites existing data, and the length grows only
		// when the cursor passes it.
		ResizeBuf(m_nPosition + 1);
		m_Data[m_nPosition++] = value;
		if (m_nLength < m_nPosition)
			m_nLength = m_nPosition;
	}

	// reads up to count bytes, limited to the bytes available
	public byte[] readBytes(int count)
	{
		// The count is capped at the unread remainder, so asking for 10 bytes with 4 left returns
		// a 4-byte array and moves the cursor to the end.
		if (bytesAvailable() < count)
            count = bytesAvailable();
        byte[] ret = new byte[count];
        System.arraycopy(m_Data, m_nPosition, ret, 0, count);
        m_nPosition += count;
        return ret;
	}
	public ByteArray readByteArray(int count)
	{
		if (bytesAvailable() < count)
            count = bytesAvailable();
		ByteArray ret = new ByteArray();
		// The new buffer inherits the byte order, starts at position 0, and holds a copy of the
		// bytes, so later writes to either buffer do not affect the other.
		ret.m_bLittleEndian = m_bLittleEndian;
		ret.ResizeBuf(count);
        System.arraycopy(m_Data, m_nPosition, ret.m_Data, 0, count);
		m_nPosition += count;
		ret.m_nLength = count;
		return ret;
	}

	// a negative or too large count writes all bytes
	public void writeBytes(byte[] bytes, int count)
	{
		if (count < 0 || count > bytes.length)
			count = bytes.length;
		// A count that is still zero after clamping, such as for an empty array, writes nothing
		// and leaves the cursor unchanged.
		if (count <= 0)
			return;
		ResizeBuf(m_nPosition + count);
        System.arraycopy(bytes, 0, m_Data, m_nPosition, count);
		m_nPosition += count;
		if (m_nLength < m_nPosition)
			m_nLength = m_nPosition;
	}
	public void writeByteArray(ByteArray bytes)
	{
		// Copies only the source's unread remainder and does not advance the source's position.
		int l = bytes.bytesAvailable();
		if (l <= 0)
			return;
        ResizeBuf(m_nPosition + l);
        System.arraycopy(bytes.m_Data, bytes.m_nPosition, m_Data, m_nPosition, l);
		m_nPosition += l;
        if (m_nLength < m_nPosition)
            m_nLength = m_nPosition;
	}
	public int readInt29()
	{
		int count = 0;
		int data = 0;
		int b = readByte();
		// Up to three bytes carry 7 bits each, with 0x80 marking that another byte follows. A
		// fourth byte contributes all 8 bits, giving 29 bits in total. For example, bytes 0x82
		// 0x2C give (2 << 7) | 44 = 300.
		while ((b & 0x80) != 0 && count < 3)
		{
			data = (data << 7) | (b & 0x7f);
			b = readByte();
			count++;
		}
		if (count < 3)
			data = (data << 7) | (b & 0x7f);
		else
			data = (data << 8) | (b & 0xff);
		return data;
	}

	//	U29 encoding - returns true if writing went ok
	public boolean writeInt29(int val)
	{
		// Values above 29 bits are refused without writing anything. The groups below are emitted
		// most significant first, whatever the endian flag says.
		if (val > 0x1fffffff)
			return false;
		if (val <= 0x7f)
		{
			writeByte((byte) val);
			return true;
		}
		byte[] bytes = new byte[4];
		if (val <= 0x3fff)
		{
			// For 300, the first byte is (300 >> 7) | 0x80 = 0x82 and the second is 300 & 0x7f =
			// 0x2C, matching what readInt29 decodes.
			bytes[0] = (byte)((val >> 7) | 0x80);
			bytes[1] = (byte)(val & 0x7f);
			writeBytes(bytes, 2);
			return true;
		}
		if (val <= 0x1fffff)
		{
			bytes[0] = (byte)((val >> 14) | 0x80);
			bytes[1] = (byte)(((val >> 7) & 0x7f) | 0x80);
			bytes[2] = (byte)(val & 0x7f);
			writeBytes(bytes, 3);
			return true;
		}
		// The four-byte form splits the value as 7, 7, 7 and 8 bits, so the last byte has no
		// continuation flag and uses its full range.
		bytes[0] = (byte)((val >> 22) | 0x80);
		bytes[1] = (byte)(((val >> 15) & 0x7f) | 0x80);
		bytes[2] = (byte)(((val >> 8) & 0x7f) | 0x80);
		bytes[3] = (byte)(val & 0xff);
		writeBytes(bytes, 4);
		return true;
	}
	
	public void writeShort(short val)
	{
		byte[] b = new byte[2];
		// Big-endian writes the high byte first; the little-endian branch reverses the order.
		if (!m_bLittleEndian)
		{
			b[0] = (byte)((val >> 8) & 0xff);
			b[1] = (byte)(val & 0xff);
		}
		else
		{
			b[1] = (byte)((val >> 8) & 0xff);
			b[0] = (byte)(val & 0xff);
		}
		writeBytes(b, 2);
	}
	public short readShort()
	{
		// With fewer than two bytes left, it returns 0 without moving the cursor, so the result
		// cannot be told apart from a stored zero.
		if (bytesAvailable() < 2)
			return 0;
		byte[] b = readBytes(2);
		if (!m_bLittleEndian)
			return (short)((b[0] & 0xff) << 8 | (b[1] & 0xff));
		else
			return (short)((b[1] & 0xff) << 8 | (b[0] & 0xff));			
	}
	
	public void writeInt(int val)
	{
		byte[] b = new byte[4];
		if (!m_bLittleEndian)
		{
			// For example, 0x01020304 is written as 01 02 03 04 in big-endian order and as 04 03
			// 02 01 in little-endian order.
			b[0] = (byte)((val >> 24) & 0xff);
			b[1] = (byte)((val >> 16) & 0xff);
			b[2] = (byte)((val >> 8) & 0xff);
			b[3] = (byte)(val & 0xff);
		}
		else
		{
			b[3] = (byte)((val >> 24) & 0xff);
			b[2] = (byte)((val >> 16) & 0xff);
			b[1] = (byte)((val >> 8) & 0xff);
			b[0] = (byte)(val & 0xff);
		}
		writeBytes(b, 4);
	}
	public int readInt()
	{
		if (bytesAvailable() < 4)
			return 0; // reading more bytes than possible!
		byte[] b = readBytes(4);
		if (!m_bLittleEndian)
			return ((b[0] & 0xff) << 24 | (b[1] & 0xff) << 16
					| (b[2] & 0xff) << 8 | (b[3] & 0xff));
		else
			return ((b[3] & 0xff) << 24 | (b[2] & 0xff) << 16
					| (b[1] & 0xff) << 8 | (b[0] & 0xff));
	}

	public void writeInt64(long val)
	{
		byte[] b = new byte[8];
		if (!m_bLittleEndian)
		{
			b[0] = (byte)((val >> 56) & 0xff);
			b[1] = (byte)((val >> 48) & 0xff);
			b[2] = (byte)((val >> 40) & 0xff);
			b[3] = (byte)((val >> 32) & 0xff);
			b[4] = (byte)((val >> 24) & 0xff);
			b[5] = (byte)((val >> 16) & 0xff);
			b[6] = (byte)((val >> 8) & 0xff);
			b[7] = (byte) (val & 0xff);
		}
		else
		{
			b[7] = (byte)((val >> 56) & 0xff);
			b[6] = (byte)((val >> 48) & 0xff);
			b[5] = (byte)((val >> 40) & 0xff);
			b[4] = (byte)((val >> 32) & 0xff);
			b[3] = (byte)((val >> 24) & 0xff);
			b[2] = (byte)((val >> 16) & 0xff);
			b[1] = (byte)((val >> 8) & 0xff);
			b[0] = (byte) (val & 0xff);
		}
		writeBytes(b, 8);
	}
	public long readInt64()
	{
		if (bytesAvailable() < 8)
			return 0; // reading more bytes than possible!
		byte[] b = readBytes(8);
		if (!m_bLittleEndian)
			return ((long)(b[0] & 0xff) << 56 | (long)(b[1] & 0xff) << 48 | (long)(b[2] & 0xff) << 40
					| (long)(b[3] & 0xff) << 32 | (long)(b[4] & 0xff) << 24
					| (long)(b[5] & 0xff) << 16 | (long)(b[6] & 0xff) << 8 | (long)(b[7] & 0xff));
		else
			return ((long)(b[7] & 0xff) << 56 | (long)(b[6] & 0xff) << 48 | (long)(b[5] & 0xff) << 40
					| (long)(b[4] & 0xff) << 32 | (long)(b[3] & 0xff) << 24
					| (long)(b[2] & 0xff) << 16 | (long)(b[1] & 0xff) << 8 | (long)(b[0] & 0xff));
	}
	/**************************************************************************************
	 * UTF8 encoding
	 */
	public void writeUTF8Bytes(String s)
	{
		int l = s.length();
		// write utf8!
		for (int i = 0; i < l; i++)
		{
			// Each UTF-16 char is encoded on its own. For example, 0xE9 becomes 0xC0 | 3 = 0xC3
			// followed by 0x80 | 0x29 = 0xA9.
			int value = s.charAt(i);
			if (value <= 0x7f)
				writeByte((byte) value);
			else if (value <= 0x7ff)
			{
				writeByte((byte) (0xc0 | (value >> 6)));
				writeByte((byte) (0x80 | (value & 0x3f)));
			} else if (value <= 0xffff)
			{
				writeByte((byte) (0xe0 | (value >> 12)));
				writeByte((byte) (0x80 | ((value >> 6) & 0x3f)));
				writeByte((byte) (0x80 | (value & 0x3f)));
			} else
			{
				writeByte((byte) (0xf0 | (value >> 18)));
				writeByte((byte) (0x80 | ((value >> 12) & 0x3f)));
				writeByte((byte) (0x80 | ((value >> 6) & 0x3f)));
				writeByte((byte) (0x80 | (value & 0x3f)));
			}
		}
	}

	private String fromCharCode(int ...chars){
		// The ints are treated as Unicode code points, so each call yields a one-code-point
		// string.
		return new String(chars, 0, chars.length);
	}
	public String readUTF8Bytes(int len)
	{
		// A negative length, or one at least as large as the remainder, reads everything that is
		// left. An empty remainder returns an empty string.
		if (len < 0 || len >= bytesAvailable())
            len = bytesAvailable();
		if (len <= 0)
			return "";
		// read utf8!
		int end = m_nPosition + len;
		StringBuilder sb = new StringBuilder();
		while (m_nPosition < end)
		{
			int code;
			int c = readByte() & 0xff;
			if (c < 128)
			{
				// A zero byte ends the string early, leaving the cursor just past it.
				if (c == 0)
					break;
				sb.append(fromCharCode(c));
			} else if (c < 224)
			{
				code = ((c & 63) << 6) | (readByte() & 127);
				sb.append(fromCharCode(code));
			} else if (c < 240)
			{
				// For example, E4 B8 AD gives (4 << 12) | (0x38 << 6) | 0x2D = 20013 as the code
				// point.
				code = ((c & 31) << 12) | ((readByte() & 127) << 6)
						| (readByte() & 127);
				sb.append(fromCharCode(code));
			} else
			{
				code = ((c & 15) << 18) | ((readByte() & 127) << 12)
						| ((readByte() & 127) << 6) | (readByte() & 127);
				sb.append(fromCharCode(code));
			}
		}
		return sb.toString();
	}
}
