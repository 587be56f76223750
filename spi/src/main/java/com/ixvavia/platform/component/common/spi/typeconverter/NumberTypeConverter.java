/*
 * Builds Number instances from strings through the target class's String constructor and passes
 * existing Number values through; empty strings and other types become null.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.Activate;

import java.lang.reflect.Constructor;

@Activate
public class NumberTypeConverter implements TypeConverter<Number>
{
    
    @Override
    public boolean isAccept(Class clazz)
    {
        return Number.class.isAssignableFrom(clazz);
    }
    
    @Override
    public Object decoder(Class clazz, Number value)
    {
        return value;
    }
    
    @Override
    public Number encoder(Class clazz, Object value)
    {
        if ("".equals(value))
        {
            return null;
        }
        if (value instanceof String)
        {
            try
            {
                // For Integer.class and "42" this calls new Integer("42"); a bad digit string, or
                // a class without such a constructor such as Number itself, ends in
                // TypeConverterException.
                Constructor constructor = clazz.getConstructor(String.class);
                return (Number)constructor.newInstance(value);
            }
            catch (Exception e)
            {
                throw new TypeConverterException(clazz.getName() + " encode number value error!", e);
            }
            
        } else if (value instanceof Number)
        {
            return (Number)value;
        } else return null;
        
    }
    
}
