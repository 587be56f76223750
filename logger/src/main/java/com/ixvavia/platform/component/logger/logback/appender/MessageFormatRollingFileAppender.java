/*
 * Writes logging events to a rolling file, first wrapping each event with a message in a dynamic
 * proxy so that the message text reaches the inherited append without line breaks.
 */
package com.ixvavia.platform.component.logger.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.lang.reflect.Proxy;

public class MessageFormatRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
    @Override
    protected void append(ILoggingEvent loggingEvent) {
        // Kept in a final local so the lambda can target the original event even though the
        // parameter is reassigned to the proxy.
        final ILoggingEvent event = loggingEvent;
        // The event is immutable, so a view of it gives the message with line breaks replaced.
        if(loggingEvent.getMessage() != null)
            loggingEvent = (ILoggingEvent) Proxy.newProxyInstance(ILoggingEvent.class.getClassLoader(), new Class<?>[]{ILoggingEvent.class},
                    (proxy, method, args) -> {
                        Object result = method.invoke(event, args);
                        // Only the two message getters are changed, so "a\nb" becomes "a b", and
                        // "\r" stays as it is.
                        return result != null && (method.getName().equals("getMessage") || method.getName().equals("getFormattedMessage"))
                                ? ((String) result).replace("\n", " ") : result;
                    });
        super.append(loggingEvent);
    }
}
