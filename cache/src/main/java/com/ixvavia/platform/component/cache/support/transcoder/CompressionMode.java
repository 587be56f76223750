/*
 * Names two compression formats, GZIP and ZIP, as enum constants.
 */
package com.ixvavia.platform.component.cache.support.transcoder;

/**
 * 压缩模式
 */
public enum CompressionMode {
    GZIP,ZIP
}
