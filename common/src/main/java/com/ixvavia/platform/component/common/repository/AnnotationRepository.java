/*
 * Reads class files with ASM, without loading them, to index runtime-visible annotations and the
 * type hierarchy. scanAnnotation collects class path entries, from the URLClassLoader chain or
 * else java.class.path, and adds the jars lying directly in any directory. It then hands the bytes
 * of each class that matches a regex to parseClass. parseClass records the class under each
 * visible annotation in annotatedClasses and registers it with ClassRepository.
 * getAnnotatedClasses later turns the recorded names into loaded classes.
 */
package com.ixvavia.platform.component.common.repository;

import com.ixvavia.platform.component.common.Constants;
import com.ixvavia.platform.component.common.utils.FileUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注解仓库.<br>
 * Reads class files (directories and jars) with ASM, remembers which classes carry which runtime
 * annotations, and records every class with its super type and interfaces in ClassRepository
 * (concrete classes as implementations of their interfaces).
 */
public class AnnotationRepository {

	private static final Logger logger = LoggerFactory.getLogger(AnnotationRepository.class);

	/**
	 * Used by getAnnotatedClasses to load classes, and the start of the parent chain that
	 * scanAnnotation walks.
	 */
	private ClassLoader classLoader;

	/**
	 * Annotation class name to the names of the classes annotated with it.
	 */
	private Map<String, Set<String>> annotatedClasses = new LinkedHashMap<String, Set<String>>();

	public AnnotationRepository(ClassLoader classLoader) {
		// A null argument falls back to the context loader of the constructing thread.
		this.classLoader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
	}

	/**
	 * Scans the URLs of the class loader and its URLClassLoader parents, or java.class.path when
	 * they have none.
	 */
	public void scanAnnotation(String... regexes) {
		Set<File> entries = new LinkedHashSet<File>();
		// Walks up to the bootstrap loader (null parent) and merges the URLs of every
		// URLClassLoader; the set drops duplicates and keeps child entries before parent entries.
		for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					File file = FileUtils.toFile(url);
					if (file != null) {
						entries.add(file);
					}
				}
			}
		}
		// When no loader in the chain is a URLClassLoader, the JVM class path string is split
		// instead.
		if (entries.isEmpty()) {
			for (String path : Constants.JAVA_CLASS_PATH.split(Constants.PATH_SEPARATOR)) {
				// Blank segments, e.g. the one between the separators of "a.jar::b.jar", are
				// skipped.
				if (path.trim().length() > 0) {
					entries.add(new File(path));
				}
			}
		}
		scanAnnotation(entries.toArray(new File[entries.size()]), regexes);
	}

	public void scanAnnotation(File[] files) {
		scanAnnotation(files, new String[] { ".*" });
	}

	/**
	 * Each file may be a class directory, a directory holding jars, or a jar; nulls are skipped.
	 */
	public void scanAnnotation(File[] files, String[] regexes) {
		if (files == null) {
			return;
		}
		// A null or empty regex array becomes ".*", so each path is scanned at least once.
		if (regexes == null || regexes.length == 0) {
			regexes = new String[] { ".*" };
		}
		for (File file : files) {
			if (file == null || !file.exists()) {
				continue;
			}
			List<File> paths = new ArrayList<File>();
			paths.add(file);
			// A directory is scanned itself and so is each .jar directly inside it, but not jars
			// in subdirectories; e.g. lib/ holding a.jar yields lib/ and lib/a.jar.
			if (file.isDirectory()) {
				File[] jars = file.listFiles();
				if (jars != null) {
					for (File jar : jars) {
						if (jar.isFile() && jar.getName().endsWith(".jar")) {
							paths.add(jar);
						}
					}
				}
			}
			for (File path : paths) {
				// Each regex is a separate scan of the same path, so a class matched by two
				// regexes is parsed twice; the annotation sets and the check in parseClass keep
				// names from repeating.
				for (String regex : regexes) {
					try {
						Map<String, byte[]> classes = FileUtils.scanClasses(path.toURI().toURL(), regex);
						if (classes != null) {
							for (byte[] bytes : classes.values()) {
								parseClass(bytes);
							}
						}
					} catch (Exception e) {
						// A failure on one path or regex is logged, and the scan goes on with the
						// rest.
						logger.warn("Scan classes error: " + path, e);
					}
				}
			}
		}
	}

	private void parseClass(byte[] bytes) {
		final List<String> annotations = new ArrayList<String>();
		// Slots hold the class name, super name, interface names and access flags; an array is
		// used because the anonymous visitor can only write through a final local.
		final Object[] header = new Object[4];
		try {
			new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					// Internal names use '/', so com/x/Foo becomes the binary name com.x.Foo.
					header[0] = name.replace('/', '.');
					// superName is null for java.lang.Object.
					header[1] = superName != null ? superName.replace('/', '.') : null;
					List<String> names = new ArrayList<String>();
					if (interfaces != null) {
						for (String iface : interfaces) {
							names.add(iface.replace('/', '.'));
						}
					}
					header[2] = names;
					header[3] = Integer.valueOf(access);
				}

				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					// Only annotations visible at runtime are kept, since getAnnotatedClasses
					// checks them by reflection.
					if (visible) {
						annotations.add(Type.getType(descriptor).getClassName());
					}
					// Returning null skips the annotation's element values.
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		} catch (Exception e) {
			// not a class file this ASM version reads
			return;
		}
		String className = (String) header[0];
		int access = ((Integer) header[3]).intValue();
		// A bit test on the class access flags.
		boolean isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
		@SuppressWarnings("unchecked")
		List<String> interfaces = (List<String>) header[2];

		for (String annotation : annotations) {
			Set<String> classes = annotatedClasses.get(annotation);
			if (classes == null) {
				classes = new LinkedHashSet<String>();
				annotatedClasses.put(annotation, classes);
			}
			classes.add(className);
		}

		// Only concrete classes, neither interfaces nor abstract, are recorded as implementations,
		// and only when registerClass returns true. Each directly declared interface (inherited
		// ones are not followed) gets the class unless it is already listed.
		if (ClassRepository.registerClass(className, (String) header[1], isInterface, interfaces)
				&& !isInterface && (access & Opcodes.ACC_ABSTRACT) == 0) {
			for (String iface : interfaces) {
				ClassInfo info = ClassRepository.getClassInfo(iface);
				if (info == null || !info.getImplementClasses().contains(className)) {
					ClassRepository.registerImplementClass(iface, className);
				}
			}
		}
	}

	/**
	 * Scanned classes carrying the annotation, loaded through this repository's class loader.
	 */
	public Class<?>[] getAnnotatedClasses(Class<? extends Annotation> annotationClass) {
		List<Class<?>> results = new ArrayList<Class<?>>();
		// Keyed by the annotation's binary name, the same form Type.getClassName produced during
		// the scan.
		Set<String> names = annotatedClasses.get(annotationClass.getName());
		if (names != null) {
			for (String name : names) {
				try {
					// Loaded without initializing; a class the loader cannot resolve is logged and
					// skipped.
					Class<?> clazz = Class.forName(name, false, classLoader);
					// Re-checked after loading, so a class whose annotation type resolves
					// differently through this loader is left out.
					if (clazz.isAnnotationPresent(annotationClass)) {
						results.add(clazz);
					}
				} catch (Throwable e) {
					logger.warn("Can't load annotated class " + name + ": " + e);
				}
			}
		}
		// Returns an empty array, never null, when no class carries the annotation.
		return results.toArray(new Class<?>[results.size()]);
	}
}
