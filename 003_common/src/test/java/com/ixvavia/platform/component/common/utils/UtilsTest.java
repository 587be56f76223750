package com.ixvavia.platform.component.common.utils;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {

	public static class Base {
		static int counter;
		protected String name;

		String greet(CharSequence who, long times) {
			return name + ":" + who + "x" + times;
		}

		public void fail(String message) {
			throw new IllegalStateException(message);
		}
	}

	/** Stands for a generated proxy subclass that declares nothing itself. */
	public static class Sub extends Base {
		int age;
	}

	@Test
	public void cryptoRoundTrip() {
		String encrypted = CryptoUtil.encrypt("s3cr\u00e9t pass");
		assertNotEquals("s3cr\u00e9t pass", encrypted);
		assertEquals("s3cr\u00e9t pass", CryptoUtil.decrypt(encrypted));
	}

	@Test
	public void newInstance2ConvertsBasicTypes() {
		assertEquals(12, ClassUtils.newInstance2(int.class, " 12 "));
		assertEquals(Long.valueOf(3), ClassUtils.newInstance2(Long.class, "3"));
		assertEquals(Boolean.TRUE, ClassUtils.newInstance2(boolean.class, "true"));
		assertEquals('x', ClassUtils.newInstance2(char.class, "xy"));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), ClassUtils.newInstance2(Timestamp.class, "2020-01-02 03:04:05"));
		assertEquals("", ClassUtils.newInstance2(String.class, ""));
		assertNull(ClassUtils.newInstance2(Integer.class, null));
		assertNull(ClassUtils.newInstance2(Integer.class, ""));
	}

	@Test
	public void methodsAndFieldsAreFoundThroughSuperclasses() throws Exception {
		Sub sub = (Sub) ClassUtils.newInstance(Sub.class, null);
		ClassUtils.setFieldValue(sub, "name", "bob");
		Method greet = ClassUtils.getMethod(Sub.class, "greet", new Class[] { String.class, Long.class });
		assertNotNull(greet);
		assertEquals("bob:amyx2", ClassUtils.invokeMethod(sub, "greet", new Class[] { String.class, long.class },
				new Object[] { "amy", 2L }));
		assertNull(ClassUtils.getMethod(Sub.class, "greet", new Class[] { Integer.class, long.class }));
		try {
			ClassUtils.invokeMethod(sub, "fail", new Class[] { String.class }, new Object[] { "boom" });
			fail();
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		assertNotNull(ClassUtils.getField(Sub.class, "name"));
		assertNull(ClassUtils.getField(Sub.class, "missing"));
		String names = "";
		for (Field f : ClassUtils.getFields(Sub.class, java.lang.reflect.Modifier.STATIC)) {
			names += f.getName() + ",";
		}
		assertEquals("age,name,", names);
	}

	@Test
	public void methodVisitorReadsParameterNames() throws Exception {
		String[] names = MethodVisitor.getMethodParamNames(getClass().getClassLoader(), Base.class.getName(), "greet",
				new Class[] { CharSequence.class, long.class });
		assertEquals(Arrays.asList("who", "times"), Arrays.asList(names));
	}
}
