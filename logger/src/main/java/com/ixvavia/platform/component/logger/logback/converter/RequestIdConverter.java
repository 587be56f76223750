/*
 * Fills a log pattern field with the request ID stored in the current Environment from
 * EnvironmentHolder, without reading the event itself.
 */
package com.ixvavia.platform.component.logger.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;

public class RequestIdConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent loggingEvent) {
        Environment env = EnvironmentHolder.getCurrent();
        if(env != null) {
            String requestId = (String) env.get(Environment.CURRENT_REQUESTID);
            // A missing environment and a missing ID both print "N/A", so the field is never null.
            return requestId != null ? requestId : "N/A";
        }
        return "N/A";
    }
}
