/*
 * Declares a runtime-retained annotation carrying a url and an empty flag, readable through
 * reflection at run time.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Redirect {
    boolean empty() default false;
    String url() default "";
}
