package com.ixvavia.platform.component.common.spi.typeconverter;

import com.ixvavia.platform.component.common.extension.SPI;

/**
 * 数据类型转换器接口。
 */
@SPI
public interface TypeConverter<T>
{
    
    /**
     * 判断是否支持某数据类型与对象转换
     * 
     * @param clazz 数据类型
     * @return 是否支持
     */
    boolean isAccept(Class clazz);
    
    /**
     * 将数据库类型转成明确的类型
     * 
     * @param clazz 明确的数据类型
     * @param obj 数据库的数据类型
     */
    Object decoder(Class clazz, T obj);
    
    /**
     * 将带转换的对象转成明确的类型
     * 
     * @param clazz 明确的数据类型
     * @param obj 带转换的对象
     */
    T encoder(Class clazz,Object  obj);
}
