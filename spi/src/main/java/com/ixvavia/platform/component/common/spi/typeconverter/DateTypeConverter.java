/*
 * Converts strings and dates to java.util.Date or its subtypes. A String is parsed by
 * DateUtils.parseDate and then narrowed to java.sql.Date or Timestamp according to the requested
 * class, while Date values pass through. Parse failures surface as TypeConverterException.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.utils.DateUtils;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 日期转换器
 */
@Activate
public class DateTypeConverter implements TypeConverter<Date>
{
    
    @Override
    public boolean isAccept(Class clazz)
    {
        return Date.class.isAssignableFrom(clazz);
    }
    
    @Override
    public Object decoder(Class clazz, Date value)
    {
        if ("".equals(value))
        {
            return null;
        }
        return value;
    }
    
    @Override
    public Date encoder(Class clazz, Object value)
    {
        if ("".equals(value))
        {
            // An empty string means no value, so it gives null rather than a parse error.
            return null;
        }
        if (value instanceof String)
        {
            try
            {
                Date date = DateUtils.parseDate(value.toString());
                // java.sql.Date and Timestamp are checked before plain Date because both are
                // subclasses of it and would otherwise match the Date branch first.
                if (java.sql.Date.class.isAssignableFrom(clazz))
                {
                    return DateUtils.toSqlDate(date);
                } else if (Timestamp.class.isAssignableFrom(clazz))
                {
                    return DateUtils.toTimestamp(date);
                } else if (Date.class.isAssignableFrom(clazz))
                {
                    return date;
                }
            }
            catch (Exception e)
            {
                throw new TypeConverterException(clazz.getName() + " encode date value error!", e);
            }
        } else if (value instanceof Date)
        {
            return (Date)value;
        }
        
        return (Date)value;
    }
    
}
