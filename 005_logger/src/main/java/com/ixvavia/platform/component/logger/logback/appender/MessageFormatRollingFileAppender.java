package com.ixvavia.platform.component.logger.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * Events with a null message are passed to the rolling-file appender like any other.
 */
public class MessageFormatRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
    @Override
    protected void append(ILoggingEvent loggingEvent) {
        if(loggingEvent.getMessage() != null)
            loggingEvent.getMessage().replace("\n", " ");
        super.append(loggingEvent);
    }
}
