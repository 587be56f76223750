/*
 * Expands a location pattern into matching resource URLs. classpath: and classpath*: are treated
 * alike: the part before the first wildcard segment is looked up through the context class loader.
 * Each root found is walked as a directory or a jar, and full relative names are matched against a
 * regex built from the pattern. Any other location is a file system path, optionally prefixed
 * file:, walked the same way. Results keep discovery order without duplicates.
 */
package com.ixvavia.platform.component.common.resolver;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * 按路径模式查找资源, e.g. classpath*:META-INF/conf/*.properties (all class path roots,
 * directories and jars) or file:/some/dir/*.xml. '*' matches within one path segment, '**' any
 * number of segments, '?' one character.
 */
public class PathMatchingResourcePatternResolver {

	private static final String CLASSPATH_ALL_URL_PREFIX = "classpath*:";

	private static final String CLASSPATH_URL_PREFIX = "classpath:";

	private static final String FILE_URL_PREFIX = "file:";

	public URL[] getResources(String locationPattern) throws IOException {
		Set<URL> results = new LinkedHashSet<URL>();
		if (locationPattern.startsWith(CLASSPATH_ALL_URL_PREFIX) || locationPattern.startsWith(CLASSPATH_URL_PREFIX)) {
			// Takes the text after the first colon and drops leading slashes, because
			// ClassLoader.getResources expects names without one.
			String path = locationPattern.substring(locationPattern.indexOf(':') + 1);
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			String rootDir = getRootDir(path);
			Pattern pattern = toPattern(path);
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = PathMatchingResourcePatternResolver.class.getClassLoader();
			}
			Enumeration<URL> roots = loader.getResources(rootDir);
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if ("file".equals(root.getProtocol())) {
					try {
						// The walk starts with rootDir as the relative name, so each file is
						// compared with the whole pattern, e.g. META-INF/conf/ plus app.properties
						// gives META-INF/conf/app.properties.
						findInDirectory(new File(root.toURI()), rootDir, pattern, results);
					} catch (URISyntaxException e) {
						// A URL that toURI can't parse falls back to its raw path.
						findInDirectory(new File(root.getPath()), rootDir, pattern, results);
					}
				} else if ("jar".equals(root.getProtocol())) {
					findInJar(root, pattern, results);
				} else if (rootDir.equals(path)) {
					results.add(root);
				}
			}
		} else {
			String path = locationPattern.startsWith(FILE_URL_PREFIX) ? locationPattern.substring(FILE_URL_PREFIX.length())
					: locationPattern;
			path = path.replace('\\', '/');
			String rootDir = getRootDir(path);
			File root = new File(rootDir);
			// A wildcard-free path naming an existing file is returned directly; otherwise the
			// root is walked as a directory.
			if (root.isFile() && rootDir.equals(path)) {
				results.add(root.toURI().toURL());
			} else {
				findInDirectory(root, rootDir, toPattern(path), results);
			}
		}
		return results.toArray(new URL[results.size()]);
	}

	/**
	 * The part before the first path segment holding a wildcard, with its trailing slash.
	 */
	private String getRootDir(String path) {
		int wildcard = indexOfWildcard(path);
		if (wildcard < 0) {
			return path;
		}
		return path.substring(0, path.lastIndexOf('/', wildcard) + 1);
	}

	private int indexOfWildcard(String path) {
		int star = path.indexOf('*');
		int question = path.indexOf('?');
		if (star < 0) {
			return question;
		}
		// The earliest of '*' and '?', or -1 when neither occurs.
		return question < 0 ? star : Math.min(star, question);
	}

	private Pattern toPattern(String path) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '*') {
				if (i + 1 < path.length() && path.charAt(i + 1) == '*') {
					i++;
					if (i + 1 < path.length() && path.charAt(i + 1) == '/') {
						i++;
						regex.append("(.*/)?");
					} else {
						regex.append(".*");
					}
				} else {
					regex.append("[^/]*");
				}
			} else if (c == '?') {
				regex.append("[^/]");
			} else {
				// Every other character is quoted, so '.' and other regex metacharacters match
				// literally.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString());
	}

	private void findInDirectory(File dir, String path, Pattern pattern, Set<URL> results) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// A slash is added so child names join correctly; an empty path stays empty, so names
		// never start with '/'.
		if (path.length() > 0 && !path.endsWith("/")) {
			path = path + "/";
		}
		for (File file : files) {
			String name = path + file.getName();
			// Every subdirectory is walked whatever the pattern; only files are matched against
			// it.
			if (file.isDirectory()) {
				findInDirectory(file, name, pattern, results);
			} else if (pattern.matcher(name).matches()) {
				results.add(file.toURI().toURL());
			}
		}
	}

	private void findInJar(URL root, Pattern pattern, Set<URL> results) throws IOException {
		URLConnection connection = root.openConnection();
		if (!(connection instanceof JarURLConnection)) {
			return;
		}
		JarURLConnection jarConnection = (JarURLConnection) connection;
		// Without caching, getJarFile gives this call its own JarFile, which the finally block can
		// close without affecting others.
		jarConnection.setUseCaches(false);
		JarFile jar = jarConnection.getJarFile();
		try {
			String base = "jar:" + jarConnection.getJarFileURL() + "!/";
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Every entry of the jar is checked; entry names are relative to the jar root, so
				// they compare directly with the full pattern.
				if (!entry.isDirectory() && pattern.matcher(entry.getName()).matches()) {
					results.add(new URL(base + entry.getName()));
				}
			}
		} finally {
			jar.close();
		}
	}
}
