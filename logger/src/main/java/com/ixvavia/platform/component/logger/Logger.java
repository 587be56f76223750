/*
 * Logging contract with trace, debug, info, warn and error methods, each taking a message, a
 * throwable, or both, plus a check per level for whether it is enabled.
 */
package com.ixvavia.platform.component.logger;

public interface Logger {

    // ----------------------- trace处理 -------------------------- //
    void trace(String message);

    void trace(Throwable t);

    void trace(String message,Throwable t);

    // ----------------------- debug处理 -------------------------- //
    void debug(String message);

    void debug(Throwable t);

    void debug(String message,Throwable t);

    // ----------------------- info处理 -------------------------- //
    void info(String message);

    void info(Throwable t);

    void info(String message,Throwable t);

    // ----------------------- warn处理 -------------------------- //
    void warn(String message);

    void warn(Throwable t);

    void warn(String message,Throwable t);

    // ----------------------- error处理 -------------------------- //
    void error(String message);

    void error(Throwable t);

    void error(String message,Throwable t);

    /**
     * Lets callers test a level before building a costly message, since the logging methods take a
     * finished string rather than a format with arguments.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();
}
