/*
 * Fills a log pattern field with the client IP stored in the current Environment from
 * EnvironmentHolder, without reading the event itself.
 */
package com.ixvavia.platform.component.logger.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;

public class ClientIPConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent loggingEvent) {
        Environment env = EnvironmentHolder.getCurrent();
        if(env != null) {
            String clientIP = (String) env.get(Environment.CURRENT_CLIENTIP);
            // A missing environment and a missing IP both print "N/A", so the field is never null.
            return clientIP != null ? clientIP : "N/A";
        }
        return "N/A";
    }
}
