/*
 * Converter for raw byte arrays: decoding passes the array through unchanged, while encoding turns
 * a String into UTF-8 bytes and passes a byte array through.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import java.io.UnsupportedEncodingException;

public class ByteArrayTypeConverter implements TypeConverter<byte[]>
{
    
    @Override
    public boolean isAccept(Class clazz)
    {
        // Exact class match, so only byte[] itself is accepted.
        if (clazz == byte[].class)
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public Object decoder(Class clazz, byte[] value)
    {
        return value;
    }
    
    @Override
    public byte[] encoder(Class clazz, Object value)
    {
        if (value != null)
        {
            if (value.getClass() == String.class)
            {
                try
                {
                    return value.toString().getBytes("utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // Falls back to the platform default charset.
                    return value.toString().getBytes();
                }
            }
            else if (value.getClass() == byte[].class)
            {
                return (byte[])value;
            }
        }
        
        // Null input, and any type other than String or byte[], both yield null.
        return null;
    }
    
}
