package com.ixvavia.platform.example.hello;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.response.JSON;
import com.ixvavia.platform.component.mvc.framework.WebAction;
import com.ixvavia.platform.component.mvc.service.api.ServiceFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceUnit;

/** The hello module's action: calls the module's service over Dubbo and its named query on unit default. */
@URI(path = "/hello/*", portal = true)
public class HelloAction extends WebAction {

	@PersistenceUnit
	private EntityManager entityManager;

	private Map<String, Object> result;

	public Map<String, Object> getResult() {
		return result;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String say(String name) {
		// Dubbo builds its proxy in the thread's context class loader, which must see the module's interface
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(getClass().getClassLoader());
		String greet;
		try {
			greet = ServiceFactory.getService(HelloService.class).hello(name);
		} finally {
			thread.setContextClassLoader(previous);
		}
		List<?> types = entityManager.createNamedQuery("hello.types").getResultList();
		result = new LinkedHashMap<String, Object>();
		result.put("module", moduleContext.getModule().getName());
		result.put("greet", greet);
		result.put("types", types.size());
		result.put("firstType", types.isEmpty() ? null : ((DictTypeRow) types.get(0)).getId());
		return SUCCESS;
	}
}
