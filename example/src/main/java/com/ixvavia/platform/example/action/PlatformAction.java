/*
 * Returns JSON maps about platform services. dict reads a dictionary's names and entry count, and
 * service fetches a GreetService by version and compares it with the field injected at version
 * 2.0.0. actions lists the actions parsed for a URI, and exported loads a class through the
 * framework's class loader repository and instantiates it. Ping and Pong reference each other to
 * exercise circular @Reference injection.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.JSON;
import com.ixvavia.platform.component.mvc.framework.Framework;
import com.ixvavia.platform.component.mvc.framework.WebAction;
import com.ixvavia.platform.component.mvc.service.api.ServiceFactory;
import com.ixvavia.platform.component.mvc.service.internal.ActionParser;
import com.ixvavia.platform.component.mvc.web.dict.support.DictionaryFactory;
import com.ixvavia.platform.component.rpc.annotation.Reference;
import com.ixvavia.platform.example.service.GreetService;

import java.util.LinkedHashMap;
import java.util.Map;

/** JSON views of the platform services: dictionaries, service lookup, action listing, exported module classes. */
@URI(path = "/platform/*", portal = true)
public class PlatformAction extends WebAction {

	/**
	 * Pinned to version 2.0.0, independent of the version parameter passed to service.
	 */
	@Reference(version = "2.0.0")
	private GreetService greeter;

	/**
	 * The Ping/Pong cycle must be resolved at injection for this field to be usable.
	 */
	@Reference
	private Ping ping;

	private Map<String, Object> result;

	public Map<String, Object> getResult() {
		return result;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String dict(String type, String id) {
		result = new LinkedHashMap<String, Object>();
		result.put("typeName", DictionaryFactory.getInstance().getDictName(type));
		// Only the size of the dictionary type's entries is reported.
		result.put("entries", DictionaryFactory.getInstance().getDictType(type).size());
		result.put("entryName", DictionaryFactory.getInstance().getDictName(type, id));
		return SUCCESS;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String service(String version) {
		// The service is chosen by the request's version; the result's "by" entry below shows
		// which implementation class answered.
		GreetService service = ServiceFactory.getService(GreetService.class, version);
		result = new LinkedHashMap<String, Object>();
		result.put("greet", service.greet("bob"));
		result.put("by", service.getClass().getName());
		result.put("injected", greeter.greet("ann"));
		// True only if injection gave this Ping a Pong whose ping is this same Ping instance, i.e.
		// the cycle closed on one shared object.
		result.put("cycle", ping.pong.ping == ping);
		return SUCCESS;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String actions(String uri) {
		result = new LinkedHashMap<String, Object>();
		result.put("actions", ServiceFactory.getService(ActionParser.class).parseAction(uri));
		return SUCCESS;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String exported(String className) throws Exception {
		// Loading through the repository lets this action reach a class exported by a module.
		Class<?> clazz = Framework.getInstance().getClassLoaderRepository().loadClass(className);
		result = new LinkedHashMap<String, Object>();
		result.put("found", clazz.getName());
		// newInstance needs an accessible no-argument constructor; its exceptions propagate, since
		// the method declares throws Exception.
		result.put("object", clazz.newInstance().toString());
		return SUCCESS;
	}

	/** Ping and Pong are local services that reference each other. */
	public static class Ping {
		@Reference
		Pong pong;
	}

	public static class Pong {
		@Reference
		Ping ping;
	}
}
