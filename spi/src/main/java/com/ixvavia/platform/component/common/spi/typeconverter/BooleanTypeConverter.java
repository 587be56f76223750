/*
 * Converts values to and from Boolean: isAccept selects Boolean targets, decoder returns the
 * Boolean unchanged, and encoder matches the input's toString() against fixed strings.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.utils.StringUtils;

public class BooleanTypeConverter implements TypeConverter<Boolean>
{
    
    private static final String[] TRUE_ARRAYS = {"Y", "y", "1", "true"};
    
    private static final String[] FALSE_ARRAYS = {"N", "n", "0"};
    
    @Override
    public boolean isAccept(Class clazz)
    {
        // Boolean.class.isAssignableFrom(boolean.class) is false, so targets of primitive boolean
        // type are not accepted.
        return Boolean.class.isAssignableFrom(clazz);
    }
    
    @Override
    public Object decoder(Class clazz, Boolean value)
    {
        return value;
    }
    
    @Override
    public Boolean encoder(Class clazz, Object value)
    {
        // A Boolean input also works: Boolean.TRUE gives "true", which is listed, so it encodes to
        // true.
        if (value != null)
        {
            // Only values found in TRUE_ARRAYS give true. Anything else, including null and
            // unlisted text, ends as false.
            if (StringUtils.isContains(TRUE_ARRAYS, value.toString()))
            {
                return true;
            }
            
            if (StringUtils.isContains(FALSE_ARRAYS, value.toString()))
            {
                return false;
            }
        }
        return false;
    }
    
}
