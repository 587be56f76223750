/*
 * Tests ExtensionLoader against SPI types declared in this class. It checks that there is one
 * loader per type, that the expected extension names are listed, and that instances are cached by
 * name. It also checks that the @Activate class becomes the default, and that a type with no
 * registrations gets an empty loader whose default is null.
 */
package com.ixvavia.platform.component.common.extension;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.serialize.JavaSerialization;
import com.ixvavia.platform.component.common.serialize.Serialization;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ExtensionLoaderTest {

	@SPI
	public static abstract class Greeter {
		public abstract String greet();
	}

	public static class Hello extends Greeter {
		public String greet() { return "hello"; }
	}

	@Activate
	public static class Hi extends Greeter {
		public String greet() { return "hi"; }
	}

	/**
	 * No implementations are registered for this type, so its loader lists none and has no
	 * default.
	 */
	@SPI
	public interface Unregistered {
	}

	@Test
	public void listsCreatesByNameAndGivesActivateAsDefault() {
		ExtensionLoader<Greeter> loader = ExtensionLoader.getExtensionLoader(Greeter.class);
		assertSame(loader, ExtensionLoader.getExtensionLoader(Greeter.class));
		// the line naming a missing class is skipped
		assertEquals(Arrays.asList("hello", "hi"), new ArrayList<String>(loader.getSupportedExtensions()));
		assertEquals("hello", loader.getExtension("hello").greet());
		assertSame(loader.getExtension("hello"), loader.getExtension("hello"));
		assertSame(loader.getExtension("hi"), loader.getDefaultExtension());

		ExtensionLoader<Unregistered> none = ExtensionLoader.getExtensionLoader(Unregistered.class);
		assertTrue(none.getSupportedExtensions().isEmpty());
		assertNull(none.getDefaultExtension());
		// An unknown extension name must throw ExtensionLoadException rather than return null.
		try {
			loader.getExtension("nope");
			fail();
		} catch (ExtensionLoadException expected) {
		}
	}

	@Test
	public void defaultFromSpiValue() {
		// For Serialization, the default is expected to be a JavaSerialization instance.
		assertTrue(ExtensionLoader.getExtensionLoader(Serialization.class).getDefaultExtension() instanceof JavaSerialization);
	}
}
