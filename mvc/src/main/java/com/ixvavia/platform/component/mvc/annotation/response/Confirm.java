/*
 * Declares a runtime-retained annotation carrying a confirmation message, a url, a cancelUrl, a
 * context path and an empty flag.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Confirm {
    boolean empty() default false;
    String url() default "";
    String cancelUrl() default "";
    String message() default "";
    String contextPath() default "";
}
