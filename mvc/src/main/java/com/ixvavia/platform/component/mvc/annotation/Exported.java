/*
 * A type annotation kept at run time; it has no members, so only its presence can be checked.
 */
package com.ixvavia.platform.component.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Exported {
}
