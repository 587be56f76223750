/*
 * Hands out Logger instances through one LoggerAdapter, found once as the default extension and
 * cached in a static field for all later calls.
 */
package com.ixvavia.platform.component.logger;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;

/**
 * 日志工厂, 通过默认的 LoggerAdapter 扩展取得 Logger
 */
public class LoggerFactory {

    private static volatile LoggerAdapter loggerAdapter;

    public static Logger getLogger(Class<?> clazz) {
        return getLoggerAdapter().getLogger(clazz);
    }

    private static LoggerAdapter getLoggerAdapter() {
        // Unsynchronized lazy lookup: concurrent first calls may each resolve the adapter, and a
        // missing default throws and caches nothing, so the next call tries again.
        if (loggerAdapter == null) {
            LoggerAdapter adapter = ExtensionLoader.getExtensionLoader(LoggerAdapter.class).getDefaultExtension();
            if (adapter == null) {
                throw new IllegalStateException("No default " + LoggerAdapter.class.getName() + " registered");
            }
            loggerAdapter = adapter;
        }
        return loggerAdapter;
    }
}
