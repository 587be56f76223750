/*
 * Marks a type as an extension point, kept at runtime for reflection and carrying one optional
 * string value.
 */
package com.ixvavia.platform.component.common.extension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 扩展点类注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface SPI {
    String value() default "";
}
