/*
 * Default instance loader that hands the class and its constructor arguments straight to
 * ClassUtils.newInstance and returns the result.
 */
package com.ixvavia.platform.component.common.spi;

import com.ixvavia.platform.component.common.utils.ClassUtils;

public class DefaultAnnotationInstanceLoader implements AnnotationInstanceLoader
{
    
    @Override
    public Object newInstance(Class clazz, Object[] args)
    {
        return ClassUtils.newInstance(clazz, args);
    }
    
}
