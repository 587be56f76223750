/*
 * Declares a runtime-retained annotation carrying an alert message, a url, a context path and an
 * empty flag, all readable through reflection.
 */
package com.ixvavia.platform.component.mvc.annotation.response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 通知系统
 * empty :是否为空
 * url 系统地址
 * message:需要通知的信息
 * contextPath:上下文路径
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Alert {
    boolean empty() default false;
    String url() default "";
    String message() default "";
    String contextPath() default "";
}
