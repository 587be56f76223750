/*
 * Picks a converter for a class by walking every extension name the TypeConverter loader reports
 * and returning the first one whose isAccept is true, or null when none accepts; when several
 * accept, the set's iteration order decides.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;

import java.util.Set;

public class TypeConverterFactory
{
    public static TypeConverter getTypeConverter(Class clazz)
    {
        Set<String> supportedTypeConverters =
            ExtensionLoader.getExtensionLoader(TypeConverter.class).getSupportedExtensions();
        for (String typeConverterName : supportedTypeConverters)
        {
            TypeConverter<?> converter = ExtensionLoader.getExtensionLoader(TypeConverter.class).getExtension(typeConverterName);
            if (converter.isAccept(clazz))
            {
                return converter;
            }
        }
        
        return null;
    }
}
