/*
 * Fills a log pattern field with the environment property com.ixvavia.platform.appname, which is
 * the same for every event.
 */
package com.ixvavia.platform.component.logger.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvavia.platform.component.common.EnvironmentHolder;

public class AppNameConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent loggingEvent) {
        return EnvironmentHolder.getProperty("com.ixvavia.platform.appname");
    }
}
