/*
 * Reflection helpers for loading classes, creating instances, converting strings to simple values,
 * and finding and calling methods and fields by name. Lookups walk from the given class up through
 * its superclasses and make what they find accessible, so non-public members work too. Primitive
 * and wrapper types are matched through PRIMITIVE_WRAPPERS, which is how an int parameter accepts
 * an Integer argument in newInstance and getMethod.
 */
package com.ixvavia.platform.component.common.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类与反射工具类
 */
public class ClassUtils {

	/**
	 * Maps each primitive Class, void included, to its wrapper; it is filled once in the static
	 * block and only read afterwards.
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new HashMap<Class<?>, Class<?>>();

	static {
		PRIMITIVE_WRAPPERS.put(Boolean.TYPE, Boolean.class);
		PRIMITIVE_WRAPPERS.put(Byte.TYPE, Byte.class);
		PRIMITIVE_WRAPPERS.put(Character.TYPE, Character.class);
		PRIMITIVE_WRAPPERS.put(Short.TYPE, Short.class);
		PRIMITIVE_WRAPPERS.put(Integer.TYPE, Integer.class);
		PRIMITIVE_WRAPPERS.put(Long.TYPE, Long.class);
		PRIMITIVE_WRAPPERS.put(Float.TYPE, Float.class);
		PRIMITIVE_WRAPPERS.put(Double.TYPE, Double.class);
		PRIMITIVE_WRAPPERS.put(Void.TYPE, Void.class);
	}

	/** 用指定的类加载器(为null时用线程上下文类加载器)加载类 */
	public static Class forName(String className, ClassLoader classLoader) throws ClassNotFoundException {
		if (classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		// initialize is true, so the class's static initializers run when it is loaded.
		return Class.forName(className, true, classLoader);
	}

	/** 以 args 为构造参数创建实例, args 为 null 或空时用无参构造器 */
	public static Object newInstance(Class clazz, Object[] args) {
		try {
			if (args == null || args.length == 0) {
				// No arguments always means the no-arg constructor, private ones included; a class
				// without one fails with NoSuchMethodException, which is wrapped below.
				Constructor c = clazz.getDeclaredConstructor();
				c.setAccessible(true);
				return c.newInstance();
			}
			// Takes the first declared constructor whose parameters accept the argument values;
			// getDeclaredConstructors returns them in no particular order, so when two
			// constructors fit, either may be chosen.
			for (Constructor c : clazz.getDeclaredConstructors()) {
				if (isAssignable(c.getParameterTypes(), args)) {
					c.setAccessible(true);
					return c.newInstance(args);
				}
			}
			// Thrown inside the try, so the generic catch wraps it in IllegalStateException like
			// any other failure.
			throw new NoSuchMethodException(clazz.getName() + ".<init> with " + args.length + " arguments");
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own exception, so the cause is the real error and not the
			// reflection wrapper.
			throw new IllegalStateException("Create instance of " + clazz.getName() + " error", e.getTargetException());
		} catch (Exception e) {
			throw new IllegalStateException("Create instance of " + clazz.getName() + " error", e);
		}
	}

	/** 用线程上下文类加载器加载 className 并创建实例 */
	public static Object newInstance(String className, Object[] args) {
		try {
			return newInstance(forName(className, null), args);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Class not found: " + className, e);
		}
	}

	/**
	 * 由字符串创建基本类型(含原始类型、包装类型、String、Date 及 Number 子类)的值, value 为 null 时返回 null
	 */
	public static Object newInstance2(Class basicType, String value) {
		if (value == null) {
			return null;
		}
		// Primitives are replaced by their wrappers so that int and Integer follow the same
		// branch; an int value "5" ends at new Integer("5").
		Class type = toPrimitiveWrapperClass(basicType);
		try {
			if (String.class.equals(type)) {
				return value;
			} else if (Character.class.equals(type)) {
				// Only the first character is kept and the text is not trimmed: "abc" gives 'a',
				// and an empty string gives null.
				return value.length() == 0 ? null : Character.valueOf(value.charAt(0));
			} else if (Boolean.class.equals(type)) {
				// Boolean.valueOf is true only for "true" in any case, so " TRUE " gives true,
				// while "yes" or "1" give false without an error.
				return Boolean.valueOf(value.trim());
			} else if (Date.class.isAssignableFrom(type)) {
				if (value.trim().length() == 0) {
					return null;
				}
				Date date = DateUtils.parseDate(value);
				if (java.sql.Date.class.equals(type)) {
					return DateUtils.toSqlDate(date);
				} else if (java.sql.Timestamp.class.equals(type)) {
					return DateUtils.toTimestamp(date);
				}
				return date;
			} else if (Number.class.isAssignableFrom(type) && value.trim().length() == 0) {
				return null;
			} else if (Number.class.equals(type)) {
				// The abstract Number type can't be constructed, so it becomes a BigDecimal; "
				// 3.50 " gives 3.50.
				return new BigDecimal(value.trim());
			} else if (Number.class.isAssignableFrom(type)) {
				value = value.trim();
			}
			// Every remaining type needs a public constructor that takes one String; a type
			// without one fails with NoSuchMethodException, which is reported as
			// IllegalArgumentException.
			return type.getConstructor(String.class).newInstance(value);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Can't convert '" + value + "' to " + basicType.getName(), e.getTargetException());
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't convert '" + value + "' to " + basicType.getName(), e);
		}
	}

	/**
	 * 调用 target 的方法(target 为 Class 时调用该类的静态方法), 方法按名称与可赋值的参数类型查找, 含父类与非
	 * public 方法. 被调方法抛出的异常原样抛出.
	 */
	public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object[] args)
			throws Exception {
		Class clazz = target instanceof Class ? (Class) target : target.getClass();
		Method method = getMethod(clazz, methodName, parameterTypes);
		if (method == null) {
			throw new NoSuchMethodException(clazz.getName() + "#" + methodName);
		}
		try {
			// Static methods get a null receiver, so a static method found through an instance
			// target is called correctly.
			return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
		} catch (InvocationTargetException e) {
			// The called method's own exception is rethrown as it is; a Throwable that is neither
			// an Exception nor an Error keeps the reflection wrapper.
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw e;
		}
	}

	/**
	 * 在 clazz 及其父类中按名称查找方法: 先找参数类型完全相同的, 再找参数类型可赋值的; parameterTypes 为 null
	 * 时先找无参的, 再只按名称匹配. 找不到返回 null.
	 */
	public static Method getMethod(Class clazz, String methodName, Class[] parameterTypes) {
		// A null parameterTypes means no parameters in the exact search, but it acts as a wildcard
		// on parameters in the name-only search below.
		Class[] types = parameterTypes == null ? new Class[0] : parameterTypes;
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			try {
				// Subclass declarations are tried first, so an override is found before the
				// superclass method it overrides.
				Method m = c.getDeclaredMethod(methodName, types);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
			} catch (RuntimeException e) {
			}
		}
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// With types given, for example String.class, a parameter of type Object also
				// fits, and an Integer.class argument fits an int parameter.
				if (m.getName().equals(methodName)
						&& (parameterTypes == null || isAssignable(m.getParameterTypes(), types))) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		// A last try covers public methods that the superclass walk never reaches, such as methods
		// declared on interfaces; it returns null instead of throwing when there is none.
		try {
			return clazz.getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** clazz 及其父类中声明的, 不带 modifier 修饰符的字段(如传 Modifier.STATIC 得到非静态字段) */
	public static Field[] getFields(Class clazz, int modifier) {
		List<Field> result = new ArrayList<Field>();
		for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// A field is kept when it has none of the bits in modifier: Modifier.STATIC |
				// Modifier.FINAL drops both static and final fields, and 0 keeps every field.
				if ((f.getModifiers() & modifier) == 0) {
					result.add(f);
				}
			}
		}
		return result.toArray(new Field[result.size()]);
	}

	/** 在 clazz 及其父类中按名称查找字段, 找不到返回 null */
	public static Field getField(Class clazz, String fieldName) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			try {
				// The upward walk returns the nearest declaration, so a subclass field hides a
				// superclass field of the same name.
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	public static Object getFieldValue(Object target, String fieldName) {
		Field field = getField(target.getClass(), fieldName);
		if (field == null) {
			throw new IllegalArgumentException("No such field: " + target.getClass().getName() + "." + fieldName);
		}
		try {
			// setAccessible lets private fields be read; a missing field is reported as
			// IllegalArgumentException above and an access failure as IllegalStateException.
			field.setAccessible(true);
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setFieldValue(Object target, String fieldName, Object value) {
		Field field = getField(target.getClass(), fieldName);
		if (field == null) {
			throw new IllegalArgumentException("No such field: " + target.getClass().getName() + "." + fieldName);
		}
		try {
			field.setAccessible(true);
			// Field.set unboxes values for primitive fields and throws IllegalArgumentException on
			// a type mismatch, including null for a primitive field.
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isPrimitiveClass(Class clazz) {
		return clazz != null && clazz.isPrimitive();
	}

	public static boolean isPrimitiveWrapperClass(Class clazz) {
		// Checks the wrapper side of the table, so Integer.class and Void.class count as wrappers
		// while int.class and String.class do not.
		return PRIMITIVE_WRAPPERS.containsValue(clazz);
	}

	/** 原始类型返回其包装类型, 其他类型原样返回 */
	public static Class toPrimitiveWrapperClass(Class clazz) {
		Class wrapper = PRIMITIVE_WRAPPERS.get(clazz);
		return wrapper == null ? clazz : wrapper;
	}

	private static boolean isAssignable(Class[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any reference parameter but never a primitive one; otherwise
			// the argument must be an instance of the parameter type or its wrapper, so an Integer
			// 3 fits int but a Long 3 does not.
			if (args[i] == null ? types[i].isPrimitive() : !toPrimitiveWrapperClass(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean isAssignable(Class[] types, Class[] argTypes) {
		if (types.length != argTypes.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null entry in argTypes matches any parameter, and primitives are compared as their
			// wrappers; there is no widening, so int.class fits Integer but not long.
			if (argTypes[i] != null
					&& !toPrimitiveWrapperClass(types[i]).isAssignableFrom(toPrimitiveWrapperClass(argTypes[i]))) {
				return false;
			}
		}
		return true;
	}
}
