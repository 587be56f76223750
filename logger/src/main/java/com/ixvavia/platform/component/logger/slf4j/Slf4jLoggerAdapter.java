/*
 * Implements LoggerAdapter over slf4j: each getLogger call wraps a fresh slf4j logger in a new
 * Slf4jLogger, and the level methods act on the root logger.
 */
package com.ixvavia.platform.component.logger.slf4j;

import java.io.File;

import org.slf4j.ILoggerFactory;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.logger.Level;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerAdapter;

/**
 * slf4j 之上的 LoggerAdapter; 绑定为 logback 时 setLevel 设置根日志级别
 */
@Activate
public class Slf4jLoggerAdapter implements LoggerAdapter {

    /**
     * Only stored and returned by getFile and setFile; nothing else in this class reads it.
     */
    private File file;

    @Override
    public Logger getLogger(Class<?> clazz) {
        return new Slf4jLogger(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    @Override
    public Logger getLogger(String name) {
        return new Slf4jLogger(org.slf4j.LoggerFactory.getLogger(name));
    }

    @Override
    public void setLevel(Level level) {
        ILoggerFactory factory = org.slf4j.LoggerFactory.getILoggerFactory();
        // Setting the level only works when slf4j is bound to logback; for any other binding the
        // call does nothing. A null level throws on level.name().
        if (factory instanceof ch.qos.logback.classic.LoggerContext) {
            ((ch.qos.logback.classic.LoggerContext) factory).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
                    .setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
        }
    }

    @Override
    public Level getLevel() {
        // Probes from the most verbose level down, so the first enabled one wins: a root at INFO
        // fails trace and debug and returns INFO, and nothing enabled gives OFF.
        org.slf4j.Logger root = org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        if (root.isTraceEnabled()) {
            return Level.TRACE;
        } else if (root.isDebugEnabled()) {
            return Level.DEBUG;
        } else if (root.isInfoEnabled()) {
            return Level.INFO;
        } else if (root.isWarnEnabled()) {
            return Level.WARN;
        } else if (root.isErrorEnabled()) {
            return Level.ERROR;
        }
        return Level.OFF;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }
}
