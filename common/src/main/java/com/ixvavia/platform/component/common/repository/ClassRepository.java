/*
 * Keeps an in-memory catalogue of class metadata, filled through the package-level register
 * methods and read through the public lookups. Names are first filtered by a substring blacklist,
 * an uppercase check on the short name, and optional prefixes from the environment property.
 * Accepted classes are stored as ClassInfo objects in buckets keyed by the first letter of their
 * short name. Lookups recompute that letter to find the bucket, so callers can list all classes
 * sharing an initial or fetch one by full name.
 */
package com.ixvavia.platform.component.common.repository;

import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ClassUtils;

public class ClassRepository {

	/**
	 * Outer key is the one-letter bucket, for example "B" for "com.foo.Bar", and the inner key is
	 * the fully qualified name.
	 */
	private static Map<String, Map<String, ClassInfo>> classRepositories = new ConcurrentHashMap<String, Map<String, ClassInfo>>();

	/**
	 * Maps JVM descriptor letters to primitive type names, for example "J" to "long".
	 */
	private static Map<String, String> byteCodeTypes = new HashMap<String, String>();

	private static final String[] INVALID_CLASSES = { "javax", "javassist",
			"flex.", "com.ibm", "net.sf.cglib", "com.sun", "sun.",
			"org.eclipse", "org.apache.tools", "org.apache.rampart",
			"org.apache.axis2", "org.bouncycastle", "JLex", "com.mchange",
			"java.awt", "com.primeton", "org.objectweb", "com.caucho", "mx4j",
			"antlr", "org.codehaus", "com.atomikos", "org.mozilla",
			"org.jboss", "org.jgroups", "org.python", "$" };

	static {
		byteCodeTypes.put("Z", boolean.class.getName());
		byteCodeTypes.put("I", int.class.getName());
		byteCodeTypes.put("D", double.class.getName());
		byteCodeTypes.put("F", float.class.getName());
		byteCodeTypes.put("C", char.class.getName());
		byteCodeTypes.put("B", byte.class.getName());
		byteCodeTypes.put("S", short.class.getName());
		byteCodeTypes.put("J", long.class.getName());
	}

	private static boolean isValidClass(String className) {
		if (className == null)
			return false;
		for (String invalidName : INVALID_CLASSES) {
			// Matches anywhere in the name rather than as a prefix, so "com.sunrise.Widget" is
			// rejected because it contains "com.sun", and any name containing "$" is rejected.
			if (className.indexOf(invalidName) != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For "com.foo.Bar" the short name is "Bar" and the result is "B".
	 */
	private static String getFirstWord(String className) {
		String shortClassName = ClassUtils.getShortClassName(className);
		return shortClassName.substring(0, 1);
	}

	private static boolean isRepositoryClass(String className) {
		String filterClassPrefixs = EnvironmentHolder
				.getProperty(Environment.REPOSITORY_CLASS_PREFIXES);
		// With no prefixes configured every class qualifies; otherwise the name must start with
		// one of the comma-separated prefixes.
		if (StringUtils.isNotNullAndBlank(filterClassPrefixs)) {
			String[] values = filterClassPrefixs.split(",");
			for (String value : values) {
				if (className.startsWith(value)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the class is accepted and stored, which registerImplementClass relies
	 * on before adding to the entry.
	 */
	static boolean registerClass(String className, String superType,
			boolean isInterface, List<String> interfaces) {
		if (!isValidClass(className))
			return false;
		String firstWord = getFirstWord(className);
		// only classes whose short name starts with an uppercase letter are kept
		if (firstWord.charAt(0) >= 'A' && firstWord.charAt(0) <= 'Z') {

			if (!isRepositoryClass(className)) {
				return false;
			}

			Map<String, ClassInfo> classesMap = classRepositories
					.get(firstWord);
			if (classesMap != null) {
				ClassInfo classInfo = classesMap.get(className);
				if (classInfo != null) {
					// On re-registration a null interfaces list or superType keeps the earlier
					// value, but the interface flag is always overwritten.
					if (interfaces != null) {
						classInfo.setInterfaces(interfaces);
					}
					if (superType != null) {
						classInfo.setSuperType(superType);
					}
					classInfo.setInterface(isInterface);
				} else {
					classInfo = new ClassInfo(className);
					classInfo.setInterfaces(interfaces);
					classInfo.setSuperType(superType);
					classInfo.setInterface(isInterface);
					classesMap.put(className, classInfo);
				}
			} else {
				ClassInfo classInfo = new ClassInfo(className);
				classInfo.setInterfaces(interfaces);
				classInfo.setSuperType(superType);
				classInfo.setInterface(isInterface);
				classesMap = new HashMap<String, ClassInfo>();
				classesMap.put(className, classInfo);
				classRepositories.put(firstWord, classesMap);
			}
			return true;
		}
		return false;
	}

	/**
	 * Registering the interface first creates its entry if needed and marks it as an interface,
	 * even if it was earlier stored as a class.
	 */
	static void registerImplementClass(String interfaceName,
			String implementName) {
		if (ClassRepository.registerClass(interfaceName, null, true, null)) {
			String firstWord = getFirstWord(interfaceName);
			Map<String, ClassInfo> classesMap = classRepositories
					.get(firstWord);
			if (classesMap != null) {
				ClassInfo classInfo = classesMap.get(interfaceName);
				if (classInfo != null) {
					classInfo.getImplementClasses().add(implementName);
				}
			}
		}
	}

	public static synchronized List<ClassInfo> getClassInfos(String firstWord) {
		Map<String, ClassInfo> classesMap = classRepositories.get(firstWord);
		if (classesMap != null) {
			// Returns a new list, so callers may change it without touching the stored bucket;
			// null means no class with that initial was registered.
			List<ClassInfo> results = new ArrayList<ClassInfo>();
			results.addAll(classesMap.values());
			return results;
		}
		return null;
	}

	public static ClassInfo getClassInfo(String className) {
		String firstWord = getFirstWord(className);
		Map<String, ClassInfo> classesMap = classRepositories.get(firstWord);
		if (classesMap != null) {
			return classesMap.get(className);
		}
		return null;
	}

}
