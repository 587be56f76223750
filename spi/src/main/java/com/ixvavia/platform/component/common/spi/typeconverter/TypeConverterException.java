/*
 * Unchecked exception the converters throw when an encode step fails, wrapping the underlying
 * cause.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

public class TypeConverterException extends RuntimeException
{
    
    public TypeConverterException(String message)
    {
        super(message);
    }
    
    public TypeConverterException(String message, Throwable t)
    {
        super(message, t);
    }
}
