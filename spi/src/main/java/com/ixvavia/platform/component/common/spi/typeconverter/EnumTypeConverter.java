/*
 * Maps enum constants to and from stored values. Decoding calls the constant's getValue through
 * ClassUtils.invokeMethod and falls back to the constant itself if that fails. Encoding first
 * tries the constant name, then searches the constants for one whose getValue result equals the
 * input.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.utils.ClassUtils;

@Activate
public class EnumTypeConverter implements TypeConverter<Enum>
{
    
    @Override
    public boolean isAccept(Class clazz)
    {
        if (!clazz.isEnum() && !Enum.class.isAssignableFrom(clazz))
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public Object decoder(Class clazz, Enum value)
    {
        if (value != null)
        {
            try
            {
                return ClassUtils.invokeMethod(value, "getValue", null, null);
            }
            catch (Exception e)
            {
                // Enums without a usable getValue are decoded as the constant itself.
                return value;
            }
        }
        return null;
    }
    
    @Override
    public Enum encoder(Class clazz, Object value)
    {
        if (value != null)
        {
            
            Enum result = null;
            try
            {
                // A name lookup: "RED" gives the RED constant, while an unknown name throws
                // IllegalArgumentException, which leaves result null and falls into the value
                // search.
                result = Enum.valueOf(clazz, value.toString());
            }
            catch (IllegalArgumentException e)
            {
                
            }
            
            if (result == null)
            {
                try
                {
                    
                    Object[] constants = clazz.getEnumConstants();
                    for (Object constant : constants)
                    {
                        Object constantValue = ClassUtils.invokeMethod(constant, "getValue", null, null);
                        // Comparison uses equals, so the input type must match: a String "1" does
                        // not match a getValue result of Integer 1.
                        if (constantValue != null && constantValue.equals(value))
                        {
                            return (Enum)constant;
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new TypeConverterException(clazz.getName() + " encode enum value error!", e);
                }
            }
            
            return result;
        }
        
        return null;
    }
    
}
