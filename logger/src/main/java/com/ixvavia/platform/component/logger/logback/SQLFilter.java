/*
 * A logback filter that decides each event on its formatted message alone, answering ACCEPT or
 * DENY and never NEUTRAL.
 */
package com.ixvavia.platform.component.logger.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 只放行 SQL 日志: 消息以 "SQL" 开头(不分大小写, 如 "SQL: select ...")的事件, 其余拒绝
 */
public class SQLFilter extends Filter<ILoggingEvent> {

    private static final String SQL_PREFIX = "SQL";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        String message = event.getFormattedMessage();
        // Leading whitespace is trimmed first, so "  sql: x" is accepted; a null message is
        // denied.
        if (message != null && message.trim().regionMatches(true, 0, SQL_PREFIX, 0, SQL_PREFIX.length())) {
            return FilterReply.ACCEPT;
        }
        return FilterReply.DENY;
    }
}
