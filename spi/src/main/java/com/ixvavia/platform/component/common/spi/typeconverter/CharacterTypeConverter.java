/*
 * Converter for Character values: decoding returns the value as is, while encoding takes the first
 * char of a String and casts anything else to Character.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.Activate;

@Activate
public class CharacterTypeConverter implements TypeConverter<Character>
{
    
    @Override
    public boolean isAccept(Class clazz)
    {
        return Character.class.isAssignableFrom(clazz);
    }
    
    @Override
    public Object decoder(Class clazz, Character value)
    {
        return value;
    }
    @Override
    public Character encoder(Class clazz, Object value)
    {
        if(value instanceof String) {
            // For "abc" this yields 'a'.
            return ((String)value).charAt(0);
        }
        return (Character)value;
    }
    
}
