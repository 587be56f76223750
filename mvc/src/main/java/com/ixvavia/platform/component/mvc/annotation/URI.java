/*
 * A run-time type annotation with a required path, since path has no default, an optional
 * description and a portal flag that is false unless set.
 */
package com.ixvavia.platform.component.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface URI {

    public abstract String path();

    public abstract String description() default "";

    public abstract boolean portal() default false;
}
