package com.ixvavia.platform.component.logger.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 当前 JVM 的空闲内存, 以 MB 计, 如 "123M"
 */
public class FreeMemoryConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent loggingEvent) {
        return Runtime.getRuntime().freeMemory() / (1024 * 1024) + "M";
    }
}
