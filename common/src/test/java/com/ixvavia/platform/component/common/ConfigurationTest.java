/*
 * Checks how platform settings are looked up and how messages are localized. A setting resolves
 * from the environment, from a JVM system property, or from an Environment installed with
 * EnvironmentHolder.setEnvironment. PropertyResourceConfigurer reads keys from property files and
 * returns a fallback default for absent keys. ResourceMessages picks a message either by an
 * explicit locale or by the platform default locale, and a current Environment set through
 * EnvironmentHolder.setCurrent overrides that default until resetCurrent.
 */
package com.ixvavia.platform.component.common;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.i18n.ResourceMessages;

import java.util.Locale;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void environmentAndPropertiesFilesAreRead() {
		assertEquals("127.0.0.1", EnvironmentHolder.getProperty(Environment.PLATFORM_SERVER_LOCAL_IP));
		for (String port : new String[] { Environment.PLATFORM_SERVER_JNDI_PORT, Environment.PLATFORM_SERVER_HTTP_PORT,
				Environment.PLATFORM_SERVER_ADMIN_PORT, Environment.PLATFORM_SERVER_STARTUP_MODE }) {
			// parseInt fails the test with NumberFormatException if any port or mode setting is
			// missing (null) or not numeric.
			Integer.parseInt(EnvironmentHolder.getProperty(port));
		}
		System.setProperty("common.test.sys", "s");
		// The property is cleared in finally so it cannot leak into other tests running in the
		// same JVM.
		try {
			assertEquals("s", EnvironmentHolder.getProperty("common.test.sys"));
		} finally {
			System.clearProperty("common.test.sys");
		}
		Environment env = new Environment();
		env.put("common.test.set", 5);
		// The Integer 5 is expected back as the string "5", so getProperty must hand stored values
		// out as text.
		EnvironmentHolder.setEnvironment(env);
		assertEquals("5", EnvironmentHolder.getProperty("common.test.set"));

		PropertyResourceConfigurer configurer = PropertyResourceConfigurer.getInstance();
		assertEquals("from test", configurer.getProperty("common.test.key"));
		assertEquals("platform", configurer.getProperty(Environment.PLATFORM_APP_NAME));
		// The second argument is returned because the key is absent.
		assertEquals("d", configurer.getProperty("common.test.absent", "d"));
		assertNotNull(configurer.getPropertyFile("common-test.properties"));
	}

	@Test
	public void i18nMessageForLocale() {
		assertEquals("Hello", ResourceMessages.getI18nMessage("common.test.hello", Locale.US));
		// platform locale zh_CN
		assertEquals("Ni hao", ResourceMessages.getI18nMessage("common.test.hello"));
		Environment current = new Environment();
		current.put(Environment.PLATFORM_DEFAULT_LOCALE, "en_US");
		EnvironmentHolder.setCurrent(current);
		// resetCurrent runs in finally to bring back the platform default locale for the assertion
		// below and for later tests.
		try {
			assertEquals("Hello", ResourceMessages.getI18nMessage("common.test.hello"));
		} finally {
			EnvironmentHolder.resetCurrent();
		}
		// For a locale without the message, the test expects null rather than a fallback to the
		// platform default locale.
		assertNull(ResourceMessages.getI18nMessage("common.test.hello", Locale.GERMANY));
	}
}
