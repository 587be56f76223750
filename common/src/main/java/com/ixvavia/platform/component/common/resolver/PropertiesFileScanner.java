/*
 * Collects URLs of the files under one class path entry whose relative path matches a regular
 * expression. scanProperties decides between two branches. A directory is walked recursively by
 * scanDirectory, which carries the path built so far; anything else is opened as a jar and its
 * entries are checked one by one. Both branches fill the same result list and use '/'-separated
 * relative paths, so one pattern works for either layout.
 */
package com.ixvavia.platform.component.common.resolver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * 在类路径条目(目录或Jar)中查找路径匹配正则的文件
 */
public class PropertiesFileScanner {

	/**
	 * Paths are relative to the entry, with '/' separators, e.g. META-INF/conf/a.properties. A null
	 * or missing entry gives an empty list.
	 */
	public static List<URL> scanProperties(File entry, String pathRegex) throws IOException {
		List<URL> results = new ArrayList<URL>();
		if (entry == null || !entry.exists()) {
			return results;
		}
		// The pattern is applied with matches(), so it must cover the whole relative path:
		// "conf/.*\.properties" accepts "conf/a.properties" but not "x/conf/a.properties".
		Pattern pattern = Pattern.compile(pathRegex);
		if (entry.isDirectory()) {
			scanDirectory(entry, "", pattern, results);
		} else {
			// Any existing entry that is not a directory is opened as a jar; a file that is not a
			// zip archive makes JarFile throw an IOException to the caller.
			JarFile jar = new JarFile(entry);
			try {
				// Prefixing the jar's file URL gives entry URLs such as
				// jar:file:/lib/x.jar!/conf/a.properties, which are opened through the jar URL
				// handler rather than through this JarFile.
				String base = "jar:" + entry.toURI().toURL() + "!/";
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry jarEntry = entries.nextElement();
					if (!jarEntry.isDirectory() && pattern.matcher(jarEntry.getName()).matches()) {
						results.add(new URL(base + jarEntry.getName()));
					}
				}
			} finally {
				jar.close();
			}
		}
		return results;
	}

	private static void scanDirectory(File dir, String path, Pattern pattern, List<URL> results) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null when the directory can't be read, and that directory is then
		// treated as empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = path + file.getName();
			if (file.isDirectory()) {
				// The trailing slash keeps child paths in the same "conf/a.properties" form that
				// jar entry names have.
				scanDirectory(file, name + "/", pattern, results);
			} else if (pattern.matcher(name).matches()) {
				results.add(file.toURI().toURL());
			}
		}
	}
}
