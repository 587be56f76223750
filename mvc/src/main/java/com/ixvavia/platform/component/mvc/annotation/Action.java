/*
 * A method annotation, kept at run time so reflection can read it, with a name, a description and
 * Response entries, each empty by default.
 */
package com.ixvavia.platform.component.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {

    public abstract String name() default "";

    public abstract String description() default "";

    public abstract Response[] responses() default {};
}
