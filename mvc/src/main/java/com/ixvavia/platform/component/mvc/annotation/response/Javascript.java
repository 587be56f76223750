/*
 * Declares a runtime-retained annotation carrying a script string and an empty flag, readable
 * through reflection.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Javascript {
    boolean empty() default false;
    String script() default "";
}
