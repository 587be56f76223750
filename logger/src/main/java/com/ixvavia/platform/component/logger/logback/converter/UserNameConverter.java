/*
 * Renders the user name of the current Environment for a logback pattern, falling back to "N/A".
 */
package com.ixvavia.platform.component.logger.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;

public class UserNameConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent loggingEvent) {
        Environment env = EnvironmentHolder.getCurrent();
        // Prints "N/A" when no environment is current or it holds no user name.
        if(env != null) {
            // The stored value is cast to String, so a non-String value under CURRENT_USERNAME
            // throws ClassCastException.
            String userName = (String) env.get(Environment.CURRENT_USERNAME);
            return userName != null ? userName : "N/A";
        }
        return "N/A";
    }
}
