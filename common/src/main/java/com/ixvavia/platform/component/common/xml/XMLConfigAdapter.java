/*
 * Base for configuration classes backed by one XML file: a subclass supplies the name and reads
 * the parsed DOM in afterLoad. load resolves the name to a URL, keeping a File only when the
 * source is a local file, then parses and calls afterLoad once. isRefreshRequired compares the
 * file's modification time with the one stored at the last successful parse and parses again when
 * they differ. The find helpers read document, so load must have succeeded before they are used.
 */
package com.ixvavia.platform.component.common.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML配置文件适配器.<br>
 * getFilename gives an absolute path or a class path resource name; load parses it with DOM and
 * calls afterLoad. isRefreshRequired re-parses the file when its modification time changed.
 */
public abstract class XMLConfigAdapter {

	private static final Logger logger = LoggerFactory.getLogger(XMLConfigAdapter.class);

	/**
	 * Replaced as a whole on each successful parse; a failed reload keeps the previous tree.
	 */
	protected Document document;

	private URL url;

	private File file;

	/**
	 * Modification time of the file at its last successful parse; it is 0 when there is no local
	 * file.
	 */
	private long lastModified;

	public abstract String getFilename();

	protected abstract void afterLoad();

	protected ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public void load() throws IOException {
		String filename = getFilename();
		if (filename == null) {
			throw new FileNotFoundException("No configuration file name");
		}
		File f = new File(filename);
		// A name that exists as a file on disk wins over a class path resource with the same name.
		if (f.isFile()) {
			url = f.toURI().toURL();
		} else {
			ClassLoader loader = getContextClassLoader();
			// Falls back to this class's own loader when the thread has no context loader.
			url = (loader != null ? loader : XMLConfigAdapter.class.getClassLoader()).getResource(filename);
			if (url == null) {
				throw new FileNotFoundException("Can't found " + filename);
			}
			// Resources inside jars and other non-file URLs leave file null, which turns refresh
			// off.
			f = "file".equals(url.getProtocol()) ? new File(url.getPath()) : null;
		}
		file = f;
		parse();
		afterLoad();
	}

	private void parse() throws IOException {
		// The time is read before parsing, so a change made during the parse still differs from
		// the stored value and triggers another reload.
		long modified = file != null ? file.lastModified() : 0;
		InputStream is = url.openStream();
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(is);
			// Stored only after a successful parse, so a failed reload is tried again on the next
			// check.
			lastModified = modified;
		} catch (IOException e) {
			// IO errors pass through unchanged, while parser setup and XML syntax errors become
			// XMLConfigException.
			throw e;
		} catch (Exception e) {
			throw new XMLConfigException("Can't parse " + url, e);
		} finally {
			is.close();
		}
	}

	/**
	 * True when the file changed since the last parse; the new content is already parsed then.
	 */
	public synchronized boolean isRefreshRequired() {
		if (file == null || file.lastModified() == lastModified) {
			return false;
		}
		try {
			// afterLoad is not called here, so a caller that gets true must read document again
			// itself.
			parse();
			return true;
		} catch (Exception e) {
			logger.error("Reload " + url + " error", e);
			return false;
		}
	}

	protected Element findUniqueElement(String tagName) {
		NodeList nodes = document.getElementsByTagName(tagName);
		// Searches the whole document in document order and returns the first match or null; later
		// elements with the same tag are ignored.
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	protected Iterator<Element> findElements(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		if (parent != null) {
			// Only direct children are examined, so deeper elements with the same tag are not
			// returned; a null parent gives an empty iterator.
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
					elements.add((Element) node);
				}
			}
		}
		return elements.iterator();
	}

	protected String findAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	protected Integer findIntegerAttribute(Element element, String name) {
		String value = findAttribute(element, name);
		// A missing or blank attribute gives null, padded numbers are trimmed, and non-numeric
		// text throws NumberFormatException.
		return value == null || value.trim().length() == 0 ? null : Integer.valueOf(value.trim());
	}
}
