package com.ixvavia.platform.component.common.spi;

import com.ixvavia.platform.component.common.extension.SPI;

@SPI
public interface AnnotationInstanceLoader
{
    
    /**
     * 返回 clazz实例
     * 
     * @param clazz class
     * @param args 构造参数
     */
    Object newInstance(Class clazz, Object[] args);
}
