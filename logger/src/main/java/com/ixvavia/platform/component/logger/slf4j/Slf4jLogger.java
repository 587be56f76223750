/*
 * Adapts the platform Logger interface to one slf4j logger given at construction, forwarding each
 * level and each enabled check unchanged. Only the Throwable-only overloads add anything: they log
 * the throwable's own message as the text.
 */
package com.ixvavia.platform.component.logger.slf4j;

import com.ixvavia.platform.component.logger.Logger;

/**
 * 把 Logger 的调用转给 slf4j 的 Logger
 */
public class Slf4jLogger implements Logger {

    /**
     * The wrapped slf4j logger, fixed at construction and used for every call.
     */
    private final org.slf4j.Logger logger;

    /**
     * No null check here: a null logger fails on the first call.
     */
    public Slf4jLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public void trace(String message) {
        logger.trace(message);
    }

    /**
     * The throwable's message becomes the log text; for a null t both the message and the
     * throwable passed on are null.
     */
    public void trace(Throwable t) {
        logger.trace(t == null ? null : t.getMessage(), t);
    }

    public void trace(String message, Throwable t) {
        logger.trace(message, t);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(Throwable t) {
        logger.debug(t == null ? null : t.getMessage(), t);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(Throwable t) {
        logger.info(t == null ? null : t.getMessage(), t);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(Throwable t) {
        logger.warn(t == null ? null : t.getMessage(), t);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Throwable t) {
        logger.error(t == null ? null : t.getMessage(), t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    /**
     * Enabled checks let callers skip building messages; each asks the wrapped logger at call
     * time.
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }
}
