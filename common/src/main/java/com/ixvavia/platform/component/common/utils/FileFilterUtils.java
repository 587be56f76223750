/*
 * Factory methods for java.io.FileFilter instances that test a file's type or name, plus and() to
 * combine filters; each filter keeps only the arguments it was built with.
 */
package com.ixvavia.platform.component.common.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * java.io.FileFilter 的常用实现
 */
public class FileFilterUtils {

	/** 全部 filter 都接受时才接受 */
	public static FileFilter and(final FileFilter... filters) {
		return new FileFilter() {
			public boolean accept(File file) {
				// Stops at the first filter that rejects, so later filters aren't consulted; with
				// no filters every file is accepted.
				for (FileFilter filter : filters) {
					if (!filter.accept(file)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	public static FileFilter directoryFileFilter() {
		return new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
	}

	public static FileFilter notDirectoryFileFilter() {
		return new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		};
	}

	/** 文件名以 suffix 结尾 */
	public static FileFilter suffixFileFilter(final String suffix) {
		return new FileFilter() {
			public boolean accept(File file) {
				// Compares the plain file name and is case-sensitive, so "A.XML" does not end with
				// ".xml".
				return file.getName().endsWith(suffix);
			}
		};
	}

	/** 文件名以任一 prefix 开头 */
	public static FileFilter prefixFileFilter(final String... prefixes) {
		return new FileFilter() {
			public boolean accept(File file) {
				// Any one prefix is enough; with no prefixes nothing is accepted.
				for (String prefix : prefixes) {
					if (file.getName().startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		};
	}
}
