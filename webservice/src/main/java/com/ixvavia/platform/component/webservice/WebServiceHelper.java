/*
 * Builds XFire client proxies for JAX-WS annotated interfaces that send the caller's credentials
 * twice. They go once as a header from ClientAuthenticationHandler and once as a WS-Security
 * UsernameToken with a plain-text password written by WSS4J. The nested PasswordHandler gives that
 * password to WSS4J through the callback registered for it, so it must hold the password before
 * any call is made.
 */
package com.ixvavia.platform.component.webservice;

import com.ixvavia.platform.component.webservice.handler.ClientAuthenticationHandler;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.jaxws.JAXWSServiceFactory;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.util.dom.DOMOutHandler;

public class WebServiceHelper {
	public static <T> T lookupWS(String endpoint, Class<T> wsInterface,
			String username, String password) {
		Service serviceModel = new JAXWSServiceFactory().create(wsInterface);
		Properties config = new Properties();
		config.setProperty("action", "UsernameToken");
		config.setProperty("passwordType", "PasswordText");
		config.setProperty("user", username);
		// the server reads the AuthenticationToken header and has no WS-Security handler
		config.setProperty("mustUnderstand", "false");
		WSS4JOutHandler wss4j = new WSS4JOutHandler(config);
		// The password is not put into the config; WSS4J asks the handler registered under
		// passwordCallbackRef for it when it builds the token.
		Map props = wss4j.getProperties();
		PasswordHandler passwordHandler = new PasswordHandler();
		passwordHandler.setPassword(password);
		props.put("passwordCallbackRef", passwordHandler);
		wss4j.setProperties(props);
		try {

			XFireProxyFactory factory = new XFireProxyFactory();
			T result = (T) factory.create(serviceModel, endpoint);

			// The proxy's invocation handler is XFire's own, which exposes the Client whose
			// out-handler chain carries each request.
			Client cl = ((XFireProxy) Proxy.getInvocationHandler(result))
					.getClient();
			cl.addOutHandler(new ClientAuthenticationHandler(username, password));
			cl.addOutHandler(new DOMOutHandler());
			cl.addOutHandler(wss4j);

			return result;
		} catch (MalformedURLException e) {

			throw new RuntimeException(e);

		}
	}

	static class PasswordHandler implements CallbackHandler {
		private String password = "";

		public PasswordHandler() {
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void handle(Callback[] cbs) throws IOException,
				UnsupportedCallbackException {
			// Only the first callback is served, and it always gets the stored password, whatever
			// user it names.
			WSPasswordCallback pc = (WSPasswordCallback) cbs[0];
			pc.getIdentifer();
			pc.setPassword(this.password);
		}
	}
}
