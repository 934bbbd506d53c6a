/*
 * Converts values to and from a tagged binary form in which each value is one type byte followed
 * by its payload, read and written through ByteArray. encode picks the tag from the value's Java
 * class. decode switches on the tag to rebuild a Boolean, Byte, Integer, Long, Double, String,
 * Date, byte data, ArrayList or HashMap. Lists and maps are first encoded into a separate buffer
 * and then written as a length-prefixed block, so decode can cut out exactly that block and decode
 * its elements recursively from a reader of their own.
 */
package com.evtalix.h5qp.gtea.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class GTP
{
    /**
     * Type tags, each written as the leading byte of an encoded value; decode has no case for
     * VALUE_NULL, so it returns null for it and reads no payload.
     */
    public static final int VALUE_NULL		= 1;
    public static final int VALUE_BOOL		= 2;
    public static final int VALUE_BYTE		= 3;
    public static final int VALUE_INT32		= 4;
    public static final int VALUE_INT64		= 5;
    public static final int VALUE_DOUBLE	= 6;
    public static final int VALUE_STRING	= 7;
    public static final int VALUE_DATE		= 8;
    public static final int VALUE_BIN		= 9;
    /**
     * decode reads this tag as a bare Int29 and returns it as an Integer; encode never writes it.
     */
    public static final int VALUE_LEN		= 10;
    public static final int VALUE_ARRAY		= 32;
    public static final int VALUE_DICT		= 33;

    /**
     * Reads one value at the reader's position and leaves the position just after it; an unknown
     * tag yields null without consuming any payload bytes.
     */
    public static final Object decode(ByteArray reader) 
    {
        Object value;
        
        final int type = reader.readByte();
        
        switch(type) 
        {
            case VALUE_BOOL:
                value = new Boolean(reader.readByte() == 1 ? true : false);
                break;
                
            case VALUE_BYTE:
            	value = new Byte(reader.readByte());
            	break;      	
            	
            case VALUE_INT32:
            	value = new Integer(reader.readInt());
            	break;

            case VALUE_INT64:
                value = new Long(reader.readInt64());
                break;
                
            // Doubles are carried as decimal text with a length prefix, for example 1.5 as length
            // 3 followed by "1.5", and parsed back with Double.valueOf.
            case VALUE_DOUBLE:
            	int len = reader.readInt29();
            	String t = reader.readUTF8Bytes(len);
            	value = Double.valueOf(t);
                break;

            case VALUE_STRING:
                value = reader.readUTF8Bytes(reader.readInt29());
                break;

            // Dates are carried as 64-bit milliseconds since the epoch.
            case VALUE_DATE:
            {
            	Date d = new Date();
            	d.setTime(reader.readInt64());
            	value = d;
            }
                break;

            case VALUE_BIN:
                value = reader.readByteArray(reader.readInt29());
                break;
                
            case VALUE_LEN:
            	value = Integer.valueOf(reader.readInt29());
                break;
                
            case VALUE_ARRAY:
            {
                ArrayList<Object> a = new ArrayList<Object>();
                
                // The array body is cut out as its own block and rewound, so its element count is
                // read from its start while the outer reader stays just past the block.
                ByteArray s = reader.readByteArray(reader.readInt29());
                s.setPosition(0);
                
                final int count = s.readInt29();
                
                for(int i = 0; i < count; i++) 
                {
                    a.add(decode(s));
                }

                value = a;
            }
            break;
            
            case VALUE_DICT:
            {
                ByteArray s = reader.readByteArray(reader.readInt29());
                s.setPosition(0);
                // The stored entry count is read past but not used; pairs are decoded until the
                // block is exhausted, so the count need not match the number of pairs.
                int dataSize = s.readInt29();
                HashMap<String, Object> d = new HashMap<String, Object>();

                while (s.bytesAvailable() > 0) 
                {
                    Object key = decode(s);
                    Object val = decode(s);
                    
                    // Pairs with a non-String key or a null value, such as an element tagged
                    // VALUE_NULL, are dropped.
                    if(key != null && key instanceof String && val != null) 
                    {
                        d.put((String)key, val);
                    }
                }
                
                value = d;                
            }
            break;

            default:
                value = null;
                break;
        }

        return value;
    }

    /**
     * Counts chars up to 0x7f as 1 byte, up to 0x7ff as 2 and the rest as 3. Encoding writes this
     * as the length prefix, so it must match what writeUTF8Bytes emits.
     */
    public static final int UTF8Len(String s) 
    {
    	int len = 0;
    	
        // A char never exceeds 0xffff, so the last test holds whenever it is reached, and each
        // half of a surrogate pair counts as 3.
        for(int i = 0; i < s.length(); i++) 
        {
        	char c = s.charAt(i);
        	
        	if(c <= 0x7f)
        		len++;
        	else if(c <= 0x7ff)
        		len += 2;
        	else if(c <= 0xffff)
        		len += 3;
        }
        
        return len;
    }    
    
    /**
     * Appends value with its type tag and returns true, or writes nothing and returns false when
     * its class has no branch, null included; only ArrayList counts as a list, so other List types
     * return false.
     */
    public static final boolean encode(Object value, ByteArray writer)
    {
        if(value instanceof Boolean) 
        {
            writer.writeByte((byte)VALUE_BOOL);
            
            if(((Boolean)value).booleanValue() == true) 
            {
                writer.writeByte((byte)1);
            }
            else
            {
                writer.writeByte((byte)0);
            }
        }
        else if(value instanceof Byte) 
        {
            writer.writeByte((byte)VALUE_BYTE);
            writer.writeByte(((Byte)value).byteValue());
        }        
        else if(value instanceof Integer) 
        {
            writer.writeByte((byte)VALUE_INT32);
            writer.writeInt(((Integer)value).intValue());
        }
        else if(value instanceof Long) 
        {
            writer.writeByte((byte)VALUE_INT64);
            writer.writeInt64(((Long)value).longValue());
        }
        else if(value instanceof Double) 
        {
            writer.writeByte((byte)VALUE_DOUBLE);
            // Concatenating with "" gives Double.toString text, so 0.1 becomes the three
            // characters "0.1" and the length prefix is 3.
            String s = "" + ((Double)value).doubleValue();
            writer.writeInt29(UTF8Len(s));
            writer.writeUTF8Bytes(s);
        }        
        else if(value instanceof Date) 
        {
            writer.writeByte((byte)VALUE_DATE);
            writer.writeInt64(((Date)value).getTime());
        }        
        else if(value instanceof String) 
        {
            writer.writeByte((byte)VALUE_STRING);
            String s = (String)value;
            writer.writeInt29(UTF8Len(s));
            writer.writeUTF8Bytes(s);
        }
        else if(value instanceof ByteArray) 
        {
            writer.writeByte((byte)VALUE_BIN);
            ByteArray a = (ByteArray)value;
            // a is rewound before writeByteArray, the same order the list and map branches use for
            // their buffers, and its full length is written as the prefix.
            a.setPosition(0);
            writer.writeInt29(a.length());
            writer.writeByteArray(a);
        }
        else if(value instanceof byte[]) 
        {
            writer.writeByte((byte)VALUE_BIN);
            byte[] a = (byte[])value;
            writer.writeInt29(a.length);
            writer.writeBytes(a, a.length);
        }        
        else if(value instanceof ArrayList<?>)         
        {
            ArrayList<?> a = (ArrayList<?>)value;
            ByteArray s = new ByteArray();
            
            // The element count goes first inside the block; decode's array case reads it back to
            // know how many values follow.
            s.writeInt29(a.size());
            for(int i = 0; i < a.size(); i++) 
            {
                // A null or unsupported element is written as VALUE_NULL, so the count holds.
                if(!encode(a.get(i), s))
                    s.writeByte((byte)VALUE_NULL);
            }
            
            s.setPosition(0);
            writer.writeByte((byte)VALUE_ARRAY);
            writer.writeInt29(s.length());
            writer.writeByteArray(s);
        }        
        else if(value instanceof Map<?, ?>) 
        {
            Map<?, ?> d = (Map<?, ?>)value;
            ByteArray s = new ByteArray();
            ByteArray key = new ByteArray();
            ByteArray data = new ByteArray();
            // The count is d.size() even when entries are skipped below; decode does not rely on
            // it.
            s.writeInt29(d.size());
            
            Set<?> set = d.entrySet();
            Iterator<?> iterator = set.iterator();
            Map.Entry me;
            while (iterator.hasNext())
            {
                me = (Map.Entry)iterator.next();
                
                // The key and value buffers are cleared and reused for each entry, and a pair is
                // kept only when both encode to at least one byte, so a null or unsupported key or
                // value drops the whole pair.
                key.clear();
                encode(me.getKey(), key);
                key.setPosition(0);

                data.clear();
                encode(me.getValue(), data);
                data.setPosition(0);
                
                if(key.length() > 0 && data.length() > 0) 
                {
                    s.writeByteArray(key);
                    s.writeByteArray(data);
                }
            }
            
            s.setPosition(0);
            writer.writeByte((byte)VALUE_DICT);
            writer.writeInt29(s.length());
            writer.writeByteArray(s);
        }
        else 
        {
            return false;
        }
        
        return true;
    }
}
