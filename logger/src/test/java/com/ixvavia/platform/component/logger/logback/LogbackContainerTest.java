/*
 * Starts the logback container against a fresh directory and application name, logs through the
 * platform and through slf4j with a current Environment set, then stops it and checks the console,
 * info, warn and sql outputs. The asserted pattern fields come from both the global environment
 * and the current one.
 */
package com.ixvavia.platform.component.logger.logback;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.Environment;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;

public class LogbackContainerTest {

	@Test
	public void writesConsoleAndInfoWarnSqlFilesWithPatternWords() throws Exception {
		File dir = new File("target/logback-test");
		FileUtils.deleteDirectory(dir);
		Environment env = new Environment();
		env.put(Environment.PLATFORM_LOGGER_STOREPATH, dir.getPath());
		env.put(Environment.PLATFORM_APP_NAME, "demoApp");
		// The global environment is set before startup, and its store path and application name
		// show up in the files and lines below.
		EnvironmentHolder.setEnvironment(env);

		Container container = ExtensionLoader.getExtensionLoader(Container.class).getExtension("logback");
		assertTrue(container instanceof LogbackContainer);
		container.startup();

		Environment current = new Environment();
		current.put(Environment.CURRENT_REQUESTID, "req-7");
		current.put(Environment.CURRENT_CLIENTIP, "127.0.0.9");
		current.put(Environment.CURRENT_USERNAME, "alice");
		EnvironmentHolder.setCurrent(current);
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Console output is captured from here on; the finally block restores System.out before
		// any assertion runs.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			Logger logger = LoggerFactory.getLogger(LogbackContainerTest.class);
			logger.info("first line\nsecond line");
			logger.warn("careful");
			logger.debug("hidden at INFO");
			// Logged through slf4j directly under another logger name; it must still reach both
			// the info and the sql files.
			org.slf4j.LoggerFactory.getLogger("query").info("SQL: select 1");
		} finally {
			System.setOut(out);
			EnvironmentHolder.resetCurrent();
			container.stop();
		}

		String info = FileUtils.readFileToString(new File(dir, "cap-info.log"), "UTF-8");
		// The message's newline appears as a space in the file; the date-time field is 19
		// characters of digits, colons, spaces and dashes, and the level is padded to five.
		assertTrue(info, info.matches("(?s)【demoApp】【[0-9: -]{19}】【req-7】【127\\.0\\.0\\.9】【alice】【[0-9]+M】【INFO 】"
				+ "【" + LogbackContainerTest.class.getName() + "】【first line second line】\n.*"));
		assertTrue(info.contains("【WARN 】") && info.contains("SQL: select 1") && !info.contains("hidden"));
		String warn = FileUtils.readFileToString(new File(dir, "cap-warn.log"), "UTF-8");
		assertTrue(warn, warn.contains("【careful】") && !warn.contains("first line"));
		String sql = FileUtils.readFileToString(new File(dir, "cap-sql.log"), "UTF-8");
		assertTrue(sql, sql.contains("【req-7】") && sql.contains("【SQL: select 1】") && !sql.contains("careful"));
		String stdout = console.toString("UTF-8");
		assertTrue(stdout, stdout.contains("【demoApp】") && stdout.contains("【alice】") && stdout.contains("【careful】"));
	}
}
