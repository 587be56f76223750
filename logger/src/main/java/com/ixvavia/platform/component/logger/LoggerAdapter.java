/*
 * Hands out Logger instances by class or by name, and exposes get/set pairs for a default Level
 * and for a log File.
 */
package com.ixvavia.platform.component.logger;

import com.ixvavia.platform.component.common.extension.SPI;

import java.io.File;

@SPI
public interface LoggerAdapter {

    Logger getLogger(Class<?> clazz);

    Logger getLogger(String name);
    /**
     * 设置默认日志级别
     * @param level
     */
    void setLevel(Level level);

    /**
     * 获取默认日志级别
     * @return
     */
    Level getLevel();

    File getFile();

    void setFile(File file);

}
