/*
 * A run-time annotation for methods, fields and parameters that carries one Scope value, REQUEST
 * unless another is given.
 */
package com.ixvavia.platform.component.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpScope {

    public abstract Scope value() default Scope.REQUEST;
}
