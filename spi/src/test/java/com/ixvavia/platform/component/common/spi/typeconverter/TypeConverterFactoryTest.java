/*
 * Checks, through the converter that TypeConverterFactory gives for each target class, that
 * strings and other values encode into numbers, SQL and util dates, enums, booleans, characters
 * and byte arrays, and that Object gets no converter.
 */
package com.ixvavia.platform.component.common.spi.typeconverter;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TypeConverterFactoryTest {

	/**
	 * Each constant carries an Integer that the enum converter is expected to match on encode (2
	 * gives GREEN) and return on decode (RED gives 1).
	 */
	public enum Color {
		RED(1), GREEN(2);

		private final Integer value;

		Color(Integer value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object encode(Class<?> type, Object value) {
		// The type goes in twice: once to pick the converter and once as the encoder's target.
		return TypeConverterFactory.getTypeConverter(type).encoder(type, value);
	}

	@Test
	public void numbersAndDates() {
		assertEquals(Integer.valueOf(12), encode(Integer.class, "12"));
		assertEquals(new BigDecimal("1.50"), encode(BigDecimal.class, "1.50"));
		// An empty string is expected to give null, not an error.
		assertNull(encode(Long.class, ""));
		// Reaching fail() means "x" was accepted; the test passes only if TypeConverterException
		// is thrown.
		try {
			encode(Integer.class, "x");
			fail();
		} catch (TypeConverterException expected) {
		}
		Object date = encode(java.sql.Date.class, "2020-01-02");
		// The exact class must be java.sql.Date, not just a java.util.Date.
		assertEquals(java.sql.Date.class, date.getClass());
		assertEquals("2020-01-02", date.toString());
		Object ts = encode(Timestamp.class, "2020-01-02 03:04:05");
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), ts);
		Calendar c = Calendar.getInstance();
		// The input has no seconds, so the minute (4) is read back through a Calendar in the
		// default time zone.
		c.setTime((Date) encode(Date.class, "2020-01-02 03:04"));
		assertEquals(4, c.get(Calendar.MINUTE));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void enumsBooleansCharactersBytes() throws Exception {
		assertSame(Color.GREEN, encode(Color.class, "GREEN"));
		assertSame(Color.GREEN, encode(Color.class, 2));
		assertEquals(1, TypeConverterFactory.getTypeConverter(Color.class).decoder(Color.class, Color.RED));

		assertEquals(Boolean.TRUE, encode(Boolean.class, "true"));
		assertEquals(Boolean.TRUE, encode(Boolean.class, Boolean.TRUE));
		// "Y" and "0" are expected to map to true and false, besides the literal "true" and the
		// Boolean values.
		assertEquals(Boolean.TRUE, encode(Boolean.class, "Y"));
		assertEquals(Boolean.FALSE, encode(Boolean.class, "0"));
		assertEquals(Boolean.FALSE, encode(Boolean.class, Boolean.FALSE));

		// Only the first character of a longer string is kept.
		assertEquals('a', encode(Character.class, "abc"));
		// The bytes are the UTF-8 encoding, so the accented character takes two bytes.
		assertArrayEquals("h\u00e9".getBytes("UTF-8"), (byte[]) encode(byte[].class, "h\u00e9"));
		// A class with no converter is expected to give null rather than throw.
		assertNull(TypeConverterFactory.getTypeConverter(Object.class));
	}
}
