/*
 * Tests XMLConfigAdapter through a subclass that names its file and, in afterLoad, reads the
 * server element's name, its port and its count of item children. After load, the values reflect
 * the file and isRefreshRequired is false. Once the file's timestamp moves, isRefreshRequired
 * turns true, and afterLoad is then expected to see the new content while isRefreshRequired goes
 * back to false. A missing file makes load throw FileNotFoundException.
 */
package com.ixvavia.platform.component.common.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.w3c.dom.Element;

public class XMLConfigAdapterTest {

	static class Config extends XMLConfigAdapter {
		String filename;
		String name;
		Integer port;
		int items;

		Config(String filename) {
			this.filename = filename;
		}

		public String getFilename() {
			return filename;
		}

		protected void afterLoad() {
			Element server = findUniqueElement("server");
			name = findAttribute(server, "name");
			// The second file has no port attribute, and the test expects null for it.
			port = findIntegerAttribute(server, "port");
			// Reset before counting, because afterLoad runs again on the same object.
			items = 0;
			// it.next() sits in the update clause, so the loop only counts item children: one in
			// the first file, two in the second.
			for (Iterator<Element> it = findElements(server, "item"); it.hasNext(); it.next()) {
				items++;
			}
		}
	}

	@Test
	public void loadsFileAndRereadsItWhenChanged() throws Exception {
		File file = new File("target/xml-config-test.xml");
		FileUtils.writeStringToFile(file, "<config><server name=\"a\" port=\"8080\"><item/></server></config>", "UTF-8");
		Config config = new Config(file.getAbsolutePath());
		config.load();
		assertEquals("a", config.name);
		assertEquals(Integer.valueOf(8080), config.port);
		assertEquals(1, config.items);
		assertFalse(config.isRefreshRequired());

		FileUtils.writeStringToFile(file, "<config><server name=\"b\"><item/><item/></server></config>", "UTF-8");
		// Moving the timestamp 5 seconds ahead makes the change visible even when both writes fall
		// within one timestamp tick of the file system.
		file.setLastModified(file.lastModified() + 5000);
		assertTrue(config.isRefreshRequired());
		config.afterLoad();
		assertEquals("b", config.name);
		assertNull(config.port);
		assertEquals(2, config.items);
		assertFalse(config.isRefreshRequired());

		try {
			new Config("no-such-config.xml").load();
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
