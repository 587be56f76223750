package com.ixvavia.platform.component.common;

import java.io.File;

/**
 * 平台公共常量
 */
public class Constants {

	/** 当前JVM的类路径 */
	public static final String JAVA_CLASS_PATH = System.getProperty("java.class.path");

	/** 类路径分隔符 */
	public static final String PATH_SEPARATOR = File.pathSeparator;
}
