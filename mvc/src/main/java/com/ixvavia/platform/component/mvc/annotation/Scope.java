/*
 * Three attribute lifetimes that HttpScope chooses among, from a single request up to the whole
 * application.
 */
package com.ixvavia.platform.component.mvc.annotation;

public enum Scope {
    /**
     * 请求范围，为默认值
     */
    REQUEST,

    /**
     * 会话范围
     */
    SESSION,

    /**
     * 应用范围
     */
    APPLICATION;
}
