/*
 * Reads the parameter names of one method from its class file's local variable table, using ASM.
 * The class bytes are fetched as a resource through the class loader. A ClassVisitor then selects
 * methods whose descriptor has the requested parameter types, and a nested method visitor copies
 * the variable names found in the parameter slots into names. Entries stay null when the class
 * file has no such table or no method matches.
 */
package com.ixvavia.platform.component.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * 从类文件的局部变量表(编译时带 -g)读取方法的参数名
 */
public class MethodVisitor {

	/**
	 * 返回 className 中名为 methodName、参数类型为 parameterTypes 的方法的参数名; 类文件没有局部变量表时对应元素为 null
	 */
	public static String[] getMethodParamNames(ClassLoader classLoader, String className, final String methodName,
			final Class[] parameterTypes) throws IOException {
		final Class[] types = parameterTypes == null ? new Class[0] : parameterTypes;
		final String[] names = new String[types.length];
		final String argsDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, toTypes(types));
		// Only the "(...)" part is compared, so the return type is ignored; for (int, String) the
		// prefix is "(ILjava/lang/String;)".
		final String argsPrefix = argsDescriptor.substring(0, argsDescriptor.indexOf(')') + 1);
		if (classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		// Works only when the class file can be read as a resource; a class with no .class
		// resource gives IOException.
		InputStream in = classLoader.getResourceAsStream(className.replace('.', '/') + ".class");
		if (in == null) {
			throw new IOException("Class file not found: " + className);
		}
		try {
			// Flags 0 means debug attributes are parsed, and the local variable table is one of
			// them.
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String descriptor,
						String signature, String[] exceptions) {
					if (!name.equals(methodName) || !descriptor.startsWith(argsPrefix)) {
						return null;
					}
					// 参数在局部变量表中的槽位: 实例方法从 1 开始(0 为 this), long/double 占两个槽位
					final int[] slots = new int[types.length];
					// An instance method taking (int, long, String) keeps them in slots 1, 2 and
					// 4.
					int slot = Modifier.isStatic(access) ? 0 : 1;
					for (int i = 0; i < types.length; i++) {
						slots[i] = slot;
						slot += (types[i] == long.class || types[i] == double.class) ? 2 : 1;
					}
					return new org.objectweb.asm.MethodVisitor(Opcodes.ASM9) {
						@Override
						public void visitLocalVariable(String varName, String varDescriptor, String varSignature,
								Label start, Label end, int index) {
							for (int i = 0; i < slots.length; i++) {
								// Only the first name reported for a slot is kept, so a later
								// local variable that reuses the slot does not overwrite it.
								if (slots[i] == index && names[i] == null) {
									names[i] = varName;
								}
							}
						}
					};
				}
			}, 0);
		} finally {
			in.close();
		}
		return names;
	}

	private static Type[] toTypes(Class[] classes) {
		Type[] types = new Type[classes.length];
		for (int i = 0; i < classes.length; i++) {
			types[i] = Type.getType(classes[i]);
		}
		return types;
	}
}
