/*
 * Starts an embedded Jetty on a free local port with XFireServlet, swaps in a URLClassLoader over
 * the test and component classes, and starts the "webservice" container so that Catalog is
 * registered. Tests then send raw SOAP envelopes over HttpURLConnection, or call through the
 * WebServiceHelper proxy, and compare replies with bundle fault texts. An in-handler on Catalog
 * keeps the last request header in a static field, so header assertions must follow the call they
 * inspect. A module test compiles an Echo service at run time and drives its load and unload
 * events.
 */
package com.ixvavia.platform.component.webservice;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleUnloadedEvent;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.List;

import javax.jws.WebService;
import javax.tools.ToolProvider;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.service.ServiceRegistry;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.*;

/**
 * Web services published by WebServiceContainer and by modules, served by XFireServlet on
 * /services/* of an embedded Jetty.
 */
public class WebServiceTest {
	/**
	 * The component's package name with its parts reversed; requests use it as the namespace of
	 * Catalog operations.
	 */
	static final String NS = "http://webservice.component.platform.ixvavia.com";
	static Server server;
	static String base;
	static ClassLoader saved;
	/**
	 * Overwritten by each Catalog request, so it holds the header of the most recent call only.
	 */
	static Element lastHeader;

	@BeforeClass
	public static void start() throws Exception {
		// the web app's loader is a URLClassLoader, which WebServiceContainer and Module cast to
		saved = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { location(Catalog.class),
				location(WebServiceContainer.class) }, saved));
		// Port 0 lets the system choose a free port; the real port is read back when base is
		// built.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(XFireServlet.class, "/services/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/";
		// Must run after the server starts and before the handler is added, because the Catalog
		// service only exists in the registry once the container has started.
		ExtensionLoader.getExtensionLoader(Container.class).getExtension("webservice").startup();
		registry().getService("Catalog").addInHandler(new AbstractHandler() {
			public void invoke(MessageContext context) {
				lastHeader = context.getInMessage().getHeader();
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		Thread.currentThread().setContextClassLoader(saved);
	}

	/**
	 * The directory or jar the class was loaded from.
	 */
	static URL location(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	static ServiceRegistry registry() {
		return WebServiceInvoker.xFireFactory.getXFire().getServiceRegistry();
	}

	/**
	 * Sends a POST when body is given and a GET when it is null.
	 */
	static String http(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// An empty quoted SOAPAction header is sent with every POST.
			c.setRequestProperty("SOAPAction", "\"\"");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// A status of 400 or higher is read from the error stream, because getInputStream throws
		// for such responses and SOAP faults arrive that way.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	/**
	 * A null header leaves out the Header element entirely, which the missing-header test depends
	 * on.
	 */
	static String soap(String service, String header, String body) throws IOException {
		return http(base + service, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ (header == null ? "" : "<s:Header>" + header + "</s:Header>") + "<s:Body>" + body
				+ "</s:Body></s:Envelope>");
	}

	static String token(String password) {
		return "<AuthenticationToken><Username>admin</Username><Password>" + password
				+ "</Password></AuthenticationToken>";
	}

	/**
	 * Messages.getMessage without params returns the bundle text unformatted; the assertion fails
	 * early if the key is absent.
	 */
	static String fault(String key) {
		String text = Messages.getMessage("component.webservice." + key);
		assertNotNull(key, text);
		return "<faultstring>" + text + "</faultstring>";
	}

	@Test
	public void containerPublishesWebServicesWithWsdl() throws Exception {
		assertTrue(registry().hasService("Catalog"));
		String wsdl = http(base + "Catalog?wsdl", null);
		assertTrue(wsdl, wsdl.contains("<wsdl:service name=\"Catalog\">"));
		assertTrue(wsdl.contains("<wsdl:operation name=\"items\">"));
		// The WSDL address must carry the actual port chosen at start-up.
		assertTrue(wsdl.contains("location=\"" + base + "Catalog\""));
	}

	@Test
	public void soapCallWithTokenRunsLowestPriorityImplementation() throws Exception {
		// The "fast" reply shows FastCatalog, with @Priority 2, served the call instead of
		// SlowCatalog with 7.
		String r = soap("Catalog", token("secret"), "<greet xmlns=\"" + NS + "\"><in0>joe</in0></greet>");
		assertTrue(r, r.contains(">fast joe</"));
		r = soap("Catalog", token("secret"), "<item xmlns=\"" + NS + "\"><in0>abc</in0></item>");
		// (?s) lets . cross line breaks; the pattern expects amount before code in the reply.
		assertTrue(r, r.matches("(?s).*amount[^>]*>3</.*code[^>]*>abc</.*"));
		r = soap("Catalog", token("secret"), "<items xmlns=\"" + NS + "\"><in0>x</in0><in1>2</in1></items>");
		assertTrue(r, r.matches("(?s).*code[^>]*>x1</.*amount[^>]*>20</.*code[^>]*>x2</.*"));
		// The implementation's IllegalArgumentException message comes back as the SOAP
		// faultstring.
		r = soap("Catalog", token("secret"), "<items xmlns=\"" + NS + "\"><in0>x</in0><in1>-1</in1></items>");
		assertTrue(r, r.contains("<faultstring>count must not be negative</faultstring>"));
	}

	@Test
	public void callsWithoutHeaderOrWithRefusedTokenGetBundleFault() throws Exception {
		String greet = "<greet xmlns=\"" + NS + "\"><in0>joe</in0></greet>";
		// Three refusals in turn: no header, a header without a token, and a token with the wrong
		// password.
		String r = soap("Catalog", null, greet);
		assertTrue(r, r.contains(fault("INVOKE_NO_HEAD")));
		r = soap("Catalog", "<Other xmlns=\"urn:x\">1</Other>", greet);
		assertTrue(r, r.contains(fault("INVOKE_NO_TOKEN")));
		r = soap("Catalog", token("wrong"), greet);
		assertTrue(r, r.contains(fault("INVOKE_INVALIDATION")));
		try {
			WebServiceHelper.lookupWS(base + "Catalog", Catalog.class, "admin", "wrong").greet("joe");
			fail();
		} catch (Exception e) {
			// The client's exception cause carries only the fault message, so it is checked as
			// contained in the tagged fault text.
			assertTrue(e.getMessage(), fault("INVOKE_INVALIDATION").contains(e.getCause().getMessage()));
		}
	}

	@Test
	public void helperProxySendsLoginAndGetsResults() throws Exception {
		// The helper proxy logs in as admin with the right password, so every call below must
		// succeed.
		Catalog c = WebServiceHelper.lookupWS(base + "Catalog", Catalog.class, "admin", "secret");
		assertEquals("fast joe", c.greet("joe"));
		assertEquals(3, c.item("abc").getAmount());
		List<Item> items = c.items("a", 2);
		assertEquals(2, items.size());
		assertEquals("a2", items.get(1).getCode());
		assertEquals(20, items.get(1).getAmount());
		// both logins arrive: the AuthenticationToken header and the WS-Security UsernameToken
		assertEquals("secret", lastHeader.getChild("AuthenticationToken").getChildText("Password"));
		Namespace wsse = Namespace
				.getNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		Element user = lastHeader.getChild("Security", wsse).getChild("UsernameToken", wsse);
		assertEquals("admin", user.getChildText("Username", wsse));
		assertEquals("secret", user.getChildText("Password", wsse));
	}

	@Test
	public void moduleWebServicesFollowModuleEvents() throws Exception {
		// The parent of the test classes location; module files are written beside it.
		File target = new File(location(Catalog.class).toURI()).getParentFile();
		// Sources go in a separate directory, so that only compiled classes end up inside the
		// module directory.
		File dir = new File(target, "ws-modules/echo"), src = new File(target, "ws-modules/src");
		File classes = new File(dir, "classes");
		src.mkdirs();
		classes.mkdirs();
		File iface = new File(src, "Echo.java"), impl = new File(src, "EchoImpl.java");
		Files.write(iface.toPath(), "package mod; @javax.jws.WebService public interface Echo { String echo(String s); }"
				.getBytes("UTF-8"));
		Files.write(impl.toPath(), ("package mod; public class EchoImpl implements Echo {"
				+ " public String echo(String s) { return \"echo \" + s; } }").getBytes("UTF-8"));
		// The classpath is the location of javax.jws.WebService, enough to compile the annotation;
		// a return of 0 means both files compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
				new File(location(WebService.class).toURI()).getPath(), iface.getPath(), impl.getPath()));

		Module module = new Module(dir);
		module.start(); // fires ModuleLoadedEvent to the registered WebServiceInvoker
		assertTrue(registry().hasService("Echo"));
		// The operation namespace follows the module's package "mod".
		String echo = "<echo xmlns=\"http://mod\"><in0>hi</in0></echo>";
		String r = soap("Echo", token("secret"), echo);
		assertTrue(r, r.contains(">echo hi</"));

		// unloading forgets the module: the service stays published, but its calls now fail
		module.fireModuleEvent(new ModuleUnloadedEvent(module));
		assertTrue(registry().hasService("Echo"));
		r = soap("Echo", token("secret"), echo);
		assertTrue(r, r.contains("<faultstring>") && !r.contains("echo hi"));
	}
}
