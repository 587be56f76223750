/*
 * File helpers for class path work: turning file and jar URLs into local files, collecting class
 * bytecode from a directory or jar, listing filtered files, and unpacking archives. scanClasses
 * resolves its URL with toFile, then either walks the directory through scanDirectory or reads the
 * archive's entries. Both branches name classes with toClassName, so their results have the same
 * form.
 */
package com.ixvavia.platform.component.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * 文件工具类
 */
public class FileUtils {

	private static final String CLASS_SUFFIX = ".class";

	/** URL 转为本地文件, jar:file:/a.jar!/x 形式得到 a.jar; 非本地文件返回 null */
	public static File toFile(URL url) {
		if (url == null) {
			return null;
		}
		if ("jar".equals(url.getProtocol())) {
			String path = url.getPath();
			// jar:file:/lib/a.jar!/x/Y.class has the path file:/lib/a.jar!/x/Y.class, which is cut
			// at "!/" and resolved again as the URL file:/lib/a.jar.
			int index = path.indexOf("!/");
			try {
				return toFile(new URL(index == -1 ? path : path.substring(0, index)));
			} catch (IOException e) {
				return null;
			}
		}
		// commons-io gives a File only for the file protocol and null for any other, which is how
		// http and similar URLs end up as null.
		return org.apache.commons.io.FileUtils.toFile(url);
	}

	/**
	 * 扫描类目录或 jar 中类名(如 a.b.C)匹配 regex 的类, 返回类名到字节码的映射
	 */
	public static Map<String, byte[]> scanClasses(URL url, String regex) throws IOException {
		// LinkedHashMap keeps the classes in the order they were scanned.
		Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
		File file = toFile(url);
		if (file == null || !file.exists()) {
			return classes;
		}
		// matches() is used, so the regex must cover the whole class name; a null regex accepts
		// every class.
		Pattern pattern = Pattern.compile(regex == null ? ".*" : regex);
		if (file.isDirectory()) {
			scanDirectory(file, "", pattern, classes);
		} else {
			ZipFile zip = new ZipFile(file);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (!entry.isDirectory() && name.endsWith(CLASS_SUFFIX)) {
						String className = toClassName(name);
						if (pattern.matcher(className).matches()) {
							InputStream in = zip.getInputStream(entry);
							try {
								// Each entry's stream is closed right after it is read, and the
								// ZipFile is closed in the outer finally, so an IOException part
								// way through leaves no handles open.
								classes.put(className, IOUtils.toByteArray(in));
							} finally {
								in.close();
							}
						}
					}
				}
			} finally {
				zip.close();
			}
		}
		return classes;
	}

	private static void scanDirectory(File dir, String prefix, Pattern pattern, Map<String, byte[]> classes)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// The prefix grows with '/' separators, so directory paths take the same form as
				// jar entry names and toClassName treats both alike.
				scanDirectory(file, name + "/", pattern, classes);
			} else if (name.endsWith(CLASS_SUFFIX)) {
				String className = toClassName(name);
				if (pattern.matcher(className).matches()) {
					classes.put(className, org.apache.commons.io.FileUtils.readFileToByteArray(file));
				}
			}
		}
	}

	private static String toClassName(String path) {
		// Strips ".class" and turns slashes into dots: a/b/C$D.class becomes a.b.C$D, so nested
		// classes keep their '$'.
		return path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.');
	}

	/** 目录下(不含子目录)被 filter 接受的文件; dir 为 null、不存在或不是目录时返回空列表 */
	public static List<File> listFiles(File dir, FileFilter filter) {
		List<File> result = new ArrayList<File>();
		if (dir == null || !dir.isDirectory()) {
			return result;
		}
		File[] files = dir.listFiles(filter);
		if (files != null) {
			for (File file : files) {
				// The filter also sees directories; this check drops them, so only regular files
				// are returned.
				if (file.isFile()) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/** 将 zip/jar 文件解压到 toDir */
	public static void extractJar(File zipFile, File toDir) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved against toDir as they are given, so conf/a.xml is
				// written to toDir/conf/a.xml.
				File target = new File(toDir, entry.getName());
				if (entry.isDirectory()) {
					org.apache.commons.io.FileUtils.forceMkdir(target);
				} else {
					// Parent directories are created first because an archive need not list a
					// directory entry before the files in it.
					org.apache.commons.io.FileUtils.forceMkdir(target.getParentFile());
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						IOUtils.copy(in, out);
					} finally {
						// Closing quietly keeps a failure on close from hiding an error raised by
						// the copy.
						IOUtils.closeQuietly(out);
						IOUtils.closeQuietly(in);
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/** 类所在包的路径, 如 com/x/y/ */
	public static String getPackagePath(Class clazz) {
		Package pkg = clazz.getPackage();
		// com.x.y.Z gives "com/x/y/"; a class with no Package object gives "".
		return pkg == null ? "" : pkg.getName().replace('.', '/') + "/";
	}
}
