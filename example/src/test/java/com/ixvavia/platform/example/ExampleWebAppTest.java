/*
 * Runs one embedded Jetty for the whole class, started in start() and stopped in stop(), and
 * drives the web app over real HTTP from each test. Shared static state links everything: server
 * and context for the lifecycle and for reflection, webapp for the copy on disk and its log, and
 * base as the URL prefix used by open(). A request goes through open() or xhr(), then send(),
 * which writes an optional body and collects status, body and headers into a Reply. A default
 * CookieManager accepting all cookies keeps one session across requests and tests, so login state
 * set by one call carries into the next.
 */
package com.ixvavia.platform.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the MVC framework through the running example web app: a copy of the unpacked war
 * (its Dubbo port moved to a free one) in an embedded Jetty on 127.0.0.1.
 */
public class ExampleWebAppTest {

	/**
	 * Expected text of the page shown before login, matched as-is in the response body.
	 */
	private static final String LOGIN_TIMEOUT = "\u60a8\u5c1a\u672a\u767b\u5f55";
	/**
	 * Expected text of the page that refuses an action to a logged-in user without the needed
	 * role.
	 */
	private static final String REFUSE_ACCESS = "\u60a8\u6ca1\u6709\u8bbf\u95ee\u8be5\u529f\u80fd\u7684\u6743\u9650";

	private static Server server;
	private static WebAppContext context;
	private static File webapp;
	/**
	 * Scheme, host, Jetty's actual port and the /example context path; every request path is
	 * appended to it.
	 */
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// The unpacked war comes from the example.webapp system property and is copied to a
		// sibling it-webapp directory, so the port rewrite and the added module never change the
		// source tree.
		Path source = new File(System.getProperty("example.webapp")).toPath();
		webapp = new File(source.toFile().getParentFile(), "it-webapp");
		delete(webapp.toPath());
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before the files copied into it.
			for (Path p : paths.collect(Collectors.toList())) {
				Path target = webapp.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		String dubboPort = String.valueOf(freePort());
		try (Stream<Path> paths = Files.walk(webapp.toPath().resolve("WEB-INF/server"))) {
			// Every occurrence of the string 20880 in every .xml file under WEB-INF/server becomes
			// the free port picked above, as a plain text replacement.
			for (Path p : paths.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
				String xml = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				Files.write(p, xml.replace("20880", dubboPort).getBytes(StandardCharsets.UTF_8));
			}
		}
		// Installed process-wide before any request, so every HttpURLConnection stores and sends
		// the session cookie.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		// Port 0 lets the system pick a free port on the loopback address; the real one is read
		// back after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(webapp.getAbsolutePath(), "/example");
		// Makes server.start() throw if the web app fails to start, so the class setup fails
		// instead of serving an unavailable app.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// The log is read only after the server has stopped, so the shutdown lines are already
		// written.
		String log = log();
		assertTrue(log, log.contains("Framework stopped!"));
		assertTrue(log, log.contains("Stopped container"));
	}

	/** Job 1: containers, listener, SystemModule and module hello started, in the log (stop: see stop()). */
	@Test
	public void startsContainersListenersAndModules() throws Exception {
		String log = log();
		for (String line : new String[] { "Startup container:com.ixvavia.platform.component.logger",
				"Startup container:com.ixvavia.platform.component.persistence.PersistenceContainer",
				"Startup container:com.ixvavia.platform.component.rpc.RpcContainer",
				"Startup container:com.ixvavia.platform.component.scheduler.SchedulerContainer",
				"Startup container:com.ixvavia.platform.component.webservice.WebServiceContainer",
				"Startup container:com.ixvavia.platform.component.cluster.managent.MBeanServiceContainer",
				"Registry Framework Listener:com.ixvavia.platform.component.mvc.listener.support.FrameworkStartedListener",
				"System Module created.", "Module: hello loaded", "Framework started in" }) {
			assertTrue(line, log.contains(line));
		}
	}

	/** Job 2: GET and POST reach an action; each response kind over the exported values. */
	@Test
	public void answersWithEachResponseKind() throws Exception {
		assertTrue(call("GET", "/forward/show.action?page=hello", null, null).body.contains("Hello page"));
		// The chain forward answers with a script that sends the browser to the text action; the
		// body is compared after trimming whitespace.
		assertEquals("<script language=\"javascript\">window.location.href=\"/example/text/hello.action?name=x\";</script>",
				call("GET", "/forward/chain.action?page=x", null, null).body.trim());
		// Redirects are not followed (see open()), so the 302 and its Location header stay
		// visible.
		Reply redirect = call("GET", "/redirect/go.action?name=bob", null, null);
		assertEquals(302, redirect.code);
		assertTrue(redirect.location, redirect.location.endsWith("/example/hello.html?name=bob"));
		assertTrue(call("GET", "/alert/save.action?name=bob%20k", null, null).body
				.contains("alert(unescape(\"Saved%20bob%20k\")); window.location.href=\"/example/hello.html\";"));
		assertTrue(call("GET", "/alert/save.action", null, null).body
				.contains("alert(unescape(\"Nothing%20to%20save\")); window.history.go(-1);"));
		assertTrue(call("GET", "/confirm/ask.action?id=7", null, null).body.contains("if(confirm(unescape('Save%207%3F'))) "
				+ "{ url='/example/alert/save.action?name=7'; }else{ url='/example/hello.html'; }"));
		assertTrue(call("GET", "/javascript/title.action?title=T1", null, null).body.contains(">document.title='T1';<"));
		assertEquals("cb({\"result\":{\"agree\":false,\"level\":0}});",
				call("GET", "/json/flags.action?callback=cb", null, null).body);
		Reply text = call("POST", "/text/hello.action", "application/x-www-form-urlencoded", "name=ann".getBytes());
		assertEquals("Hello ann", text.body);
		assertTrue(text.type, text.type.startsWith("text/plain"));
	}

	/** Job 3: basic types, OGNL beans, List, Map, arrays, boolean setter, session export, XHR JSON body. */
	@Test
	public void bindsParametersAndFields() throws Exception {
		// users%5B0%5D is the URL-encoded form of users[0]; the repeated tags parameters build a
		// two-element list.
		JSONObject r = JSON.parseObject(call("GET", "/json/bind.action?age=30&name=bob&user.name=ann&user.age=5"
				+ "&users%5B0%5D.name=u0&users%5B1%5D.age=9&extra.k=v&tags=a&tags=b&active=true&owner.name=own"
				+ "&owner.partner.name=pa", null, null).body).getJSONObject("result");
		assertEquals(30, r.getIntValue("age"));
		assertEquals("bob", r.getString("name"));
		assertEquals("ann", r.getJSONObject("user").getString("name"));
		assertEquals(5, r.getJSONObject("user").getIntValue("age"));
		assertEquals("u0", r.getJSONArray("users").getJSONObject(0).getString("name"));
		assertEquals(9, r.getJSONArray("users").getJSONObject(1).getIntValue("age"));
		assertEquals("v", r.getJSONObject("extra").getString("k"));
		assertEquals("[\"a\",\"b\"]", r.getJSONArray("tags").toJSONString());
		assertEquals(Boolean.TRUE, r.getBoolean("active"));
		assertEquals("own", r.getJSONObject("owner").getString("name"));
		assertEquals("pa", r.getJSONObject("owner").getJSONObject("partner").getString("name"));
		// an omitted or empty primitive parameter gets its default, by form and by XHR
		String flags = "{\"result\":{\"agree\":false,\"level\":0}}";
		// Three routes to the same defaults: no level, an empty level and an XHR request.
		assertEquals(flags, call("GET", "/json/flags.action", null, null).body);
		assertEquals(flags, call("GET", "/json/flags.action?level=", null, null).body);
		assertEquals(flags, send(xhr("GET", "/json/flags.action"), null, null).body);
		assertEquals("{\"lastName\":\"bob\"}", call("GET", "/json/last.action", null, null).body);

		// Marked as XHR and sent with a JSON body; the asserts below show the fields bound from
		// that body.
		HttpURLConnection xhr = open("POST", "/json/bind.action");
		xhr.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		r = JSON.parseObject(send(xhr, "application/json",
				"{\"age\":7,\"name\":\"xhr\",\"user\":{\"name\":\"j\",\"age\":3},\"users\":[{\"name\":\"p\"}],\"tags\":[\"q\"]}"
						.getBytes()).body).getJSONObject("result");
		assertEquals(7, r.getIntValue("age"));
		assertEquals("j", r.getJSONObject("user").getString("name"));
		assertEquals("p", r.getJSONArray("users").getJSONObject(0).getString("name"));
		assertEquals("q", r.getJSONArray("tags").getString(0));
		// XHR values are decoded once, from the query or from a form body
		assertEquals("Hello a+b%", send(xhr("GET", "/text/hello.action?name=a%2Bb%25"), null, null).body);
		// In the form body %25 gives %, the bare + gives a space and %2B gives +, so name is "50%
		// +".
		assertEquals("Hello 50% +", send(xhr("POST", "/text/hello.action"), "application/x-www-form-urlencoded",
				"name=50%25+%2B".getBytes()).body);
	}

	/** Job 4: security mode, login timeout, then the AccessControlHandler allowing or refusing. */
	@Test
	public void checksLoginAndPermissions() throws Exception {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		// With no session cookie this request gets the login text and a script sending the top
		// window to the login page.
		String timeout = call("GET", "/secure/view.action", null, null).body;
		assertTrue(timeout, timeout.contains(LOGIN_TIMEOUT) && timeout.contains("top.location='/example/login.html';"));
		// Logs in through the text action; the session cookie it sets is kept by the CookieManager
		// for the calls below.
		call("GET", "/text/login.action?userId=ann&roles=user", null, null);
		assertEquals("viewed", call("GET", "/secure/view.action", null, null).body);
		String refused = call("GET", "/secure/remove.action", null, null).body;
		assertTrue(refused, refused.contains(REFUSE_ACCESS) && refused.contains("window.history.go(-1);"));
		// Logging in again in the same session with the admin role lets remove succeed.
		call("GET", "/text/login.action?userId=root&roles=user,admin", null, null);
		assertEquals("removed", call("GET", "/secure/remove.action", null, null).body);
	}

	/** Job 5: interceptors by priority, only where they accept the URI. */
	@Test
	public void runsInterceptorsInPriorityOrder() throws Exception {
		// The X-Trace header records interceptor calls: both accept /json, and the first runs
		// before the second on both the before and after sides.
		assertEquals("first.before,second.before,first.after,second.after",
				call("GET", "/json/last.action", null, null).trace);
		assertEquals("first.before,first.after", call("GET", "/text/hello.action?name=x", null, null).trace);
	}

	/** Job 6: a multipart upload reaches getFileUploadedMap(). */
	@Test
	public void receivesUploadedFile() throws Exception {
		String boundary = "----b0undary";
		// A two-part multipart body built by hand: a plain field note and a file part a.txt; the
		// reply combines filename, file content and note.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nmine\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "file body\r\n--" + boundary + "--\r\n";
		assertEquals("a.txt: file body (mine)", call("POST", "/text/upload.action",
				"multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8)).body);
		assertEquals("a.txt: file body (mine)", send(xhr("POST", "/text/upload.action"),
				"multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8)).body);
	}

	/** Job 7: a throwing action (or an unmapped URI) forwards to error_page_url with sys_exception and prev_page_url. */
	@Test
	public void forwardsErrorsToErrorPage() throws Exception {
		Reply error = call("GET", "/forward/fail.action", null, null);
		assertEquals(500, error.code);
		// The error page names the failing action and ends with an empty prev_page_url value.
		assertTrue(error.body, error.body.contains("ForwardAction#fail") && error.body.endsWith("prev_page_url: "));
		// a response that can't be written is an error too
		assertEquals(500, call("GET", "/json/broken.action", null, null).code);
		// a URI that only starts like a mapped one ("/textx" vs "/text/*") is not mapped
		assertTrue(call("GET", "/textx/hello.action", null, null).body.contains("Can not find uri /textx/hello mapping"));
	}

	/** Job 8: module hello (actions, entity + orm query, Dubbo service, exported class) and a .zip module. */
	@Test
	public void loadsModules() throws Exception {
		// Expects the module's name, its greeting via HelloService, at least one type from the
		// named query, and COLOR as the first type's id.
		JSONObject hello = JSON.parseObject(call("GET", "/hello/say.action?name=bob", null, null).body);
		assertEquals("hello", hello.getString("module"));
		assertEquals("hello bob from module hello", hello.getString("greet"));
		assertTrue(hello.getIntValue("types") >= 1);
		assertEquals("COLOR", hello.getString("firstType"));
		// Asks the platform action to find DictTypeRow by name; the exported class must be found.
		JSONObject exported = JSON.parseObject(call("GET",
				"/platform/exported.action?className=com.ixvavia.platform.example.hello.DictTypeRow", null, null).body);
		assertEquals("com.ixvavia.platform.example.hello.DictTypeRow", exported.getString("found"));

		// The .zip is written into the modules directory of the copied web app, not the build
		// output.
		File zip = new File(webapp, "WEB-INF/server/modules/extra.zip");
		Path classes = new File(System.getProperty("example.extra")).toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> paths = Files.walk(classes)) {
			for (Path p : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are paths relative to the classes root with / separators, so
				// backslashes from Windows paths are replaced.
				out.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		// Framework is loaded through the web app's class loader, so getInstance is called on the
		// class the running web app itself uses.
		ClassLoader loader = context.getClassLoader();
		Class<?> framework = loader.loadClass("com.ixvavia.platform.component.mvc.framework.Framework");
		Object instance = framework.getMethod("getInstance").invoke(null);
		// loadModule runs with the framework's class loader repository as context loader; the
		// finally block resets it to this class's loader.
		Thread.currentThread().setContextClassLoader((ClassLoader) framework.getMethod("getClassLoaderRepository").invoke(instance));
		try {
			assertNotNull(framework.getMethod("loadModule", File.class).invoke(instance, zip));
		} finally {
			Thread.currentThread().setContextClassLoader(ExampleWebAppTest.class.getClassLoader());
		}
		assertEquals("pong from module extra", call("GET", "/extra/ping.action", null, null).body);
	}

	/** Jobs 9 and 10: the started listener's tables and data, read by DictionaryFactory through the cache. */
	@Test
	public void readsDictionariesFromInitialData() throws Exception {
		// Two identical passes: the second must give the same answer once the dictionary is
		// cached.
		for (int i = 0; i < 2; i++) {
			JSONObject dict = JSON.parseObject(call("GET", "/platform/dict.action?type=COLOR&id=2", null, null).body);
			assertEquals("Colors", dict.getString("typeName"));
			assertEquals(2, dict.getIntValue("entries"));
			assertEquals("Green", dict.getString("entryName"));
		}
	}

	/** Job 11: a Dubbo reference from the consumer XML, a local implementation by @Version, @Reference injected. */
	@Test
	public void findsServices() throws Exception {
		// Version 1.0.0 goes through a Dubbo proxy (by starts with com.alibaba.dubbo), while the
		// injected reference answers in version 2.
		JSONObject remote = JSON.parseObject(call("GET", "/platform/service.action?version=1.0.0", null, null).body);
		assertEquals("v1 hello bob", remote.getString("greet"));
		assertTrue(remote.getString("by"), remote.getString("by").startsWith("com.alibaba.dubbo"));
		assertEquals("v2 hello ann", remote.getString("injected"));
		assertEquals(Boolean.TRUE, remote.getBoolean("cycle"));
		// Version 2.0.0 is served by the local GreetServiceV2 class.
		JSONObject local = JSON.parseObject(call("GET", "/platform/service.action?version=2.0.0", null, null).body);
		assertEquals("v2 hello bob", local.getString("greet"));
		assertTrue(local.getString("by"), local.getString("by").contains("GreetServiceV2"));
	}

	/** Job 12: ActionParser lists the actions of a URI. */
	@Test
	public void listsActionsOfUri() throws Exception {
		JSONArray actions = JSON.parseObject(call("GET", "/platform/actions.action?uri=/text/hello", null, null).body)
				.getJSONArray("actions");
		// /text/hello lists three actions, among them hello with its description and upload.
		assertEquals(3, actions.size());
		String listed = actions.toJSONString();
		assertTrue(listed, listed.contains("\"actionUrl\":\"/text/hello.action\"") && listed.contains("\"actionDesc\":\"Says hello\"")
				&& listed.contains("\"actionUrl\":\"/text/upload.action\""));
	}

	/**
	 * What send() collects from one response; trace is the X-Trace header, null when absent.
	 */
	private static class Reply {
		int code;
		String body;
		String type;
		String location;
		String trace;
	}

	private static HttpURLConnection open(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are kept as responses so tests can assert the 302 and its Location.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/**
	 * The X-Requested-With header marks the request as XHR for the framework.
	 */
	private static HttpURLConnection xhr(String method, String path) throws Exception {
		HttpURLConnection c = open(method, path);
		c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		return c;
	}

	private static Reply call(String method, String path, String contentType, byte[] body) throws Exception {
		return send(open(method, path), contentType, body);
	}

	/**
	 * Content-Type is set and the body written only when body is not null; a null body sends
	 * neither.
	 */
	private static Reply send(HttpURLConnection c, String contentType, byte[] body) throws Exception {
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Reply reply = new Reply();
		reply.code = c.getResponseCode();
		// For status 400 and up the body comes from the error stream, which can be null; then the
		// body is empty.
		try (InputStream in = reply.code >= 400 ? c.getErrorStream() : c.getInputStream()) {
			reply.body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		}
		reply.type = c.getContentType();
		reply.location = c.getHeaderField("Location");
		reply.trace = c.getHeaderField("X-Trace");
		return reply;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String log() throws Exception {
		File file = new File(webapp, "WEB-INF/server/logs/cap-info.log");
		// An absent log file reads as empty, so assertions on it fail with the empty text as their
		// message.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static int freePort() throws Exception {
		// Binds port 0 on loopback to get a free port, then closes the socket so the web app can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	private static void delete(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse path order puts each path before its parent, so directories are already
				// empty when deleted.
				List<Path> all = paths.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList());
				for (Path p : all) {
					Files.delete(p);
				}
			}
		}
	}
}
