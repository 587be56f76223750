/*
 * Severity levels for the logger API, ordered from ALL up to OFF.
 */
package com.ixvavia.platform.component.logger;

public enum Level {

    ALL,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    OFF;

}
