/*
 * Shows parameter binding and JSON output. bind copies simple, bean, list, map and array
 * parameters, plus the setter-bound active and owner fields, into result. flags checks binding of
 * a primitive boolean and a short. broken stores a bean whose getter throws, and last returns
 * lastName, which bind sets. The getter and setter of lastName are marked session-scoped, which
 * lets the value carry from a bind call to a later last call.
 */
package com.ixvavia.platform.example.action;

import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.Response;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.annotation.HttpScope;
import com.ixvavia.platform.component.mvc.annotation.Scope;
import com.ixvavia.platform.component.mvc.annotation.response.JSON;
import com.ixvavia.platform.component.mvc.framework.WebAction;
import com.ixvavia.platform.example.Person;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON responses over bound parameters and fields; lastName goes to the session and comes back from it. */
@URI(path = "/json/*", portal = true)
public class JsonAction extends WebAction {

	/**
	 * The JSON body; each action replaces it with a fresh LinkedHashMap, so the keys come out in
	 * insertion order.
	 */
	private Map<String, Object> result;
	private Boolean active;
	private Member owner;
	private String lastName;

	public Map<String, Object> getResult() {
		return result;
	}

	/**
	 * There is no getter, so active reaches the output only through bind's result map.
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * There is no getter, so owner reaches the output only through bind's result map.
	 */
	public void setOwner(Member owner) {
		this.owner = owner;
	}

	/**
	 * Marked session-scoped, so lastName can be stored into and restored from the session around
	 * actions.
	 */
	@HttpScope(Scope.SESSION)
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@HttpScope(Scope.SESSION)
	public String getLastName() {
		return lastName;
	}

	@Action(responses = @Response(json = @JSON))
	public String bind(int age, String name, Person user, List<Person> users, Map<String, Object> extra, String[] tags) {
		result = new LinkedHashMap<String, Object>();
		result.put("age", age);
		result.put("name", name);
		result.put("user", user);
		result.put("users", users);
		result.put("extra", extra);
		result.put("tags", tags);
		result.put("active", active);
		result.put("owner", owner);
		// Sets lastName so that a later call to last can return it from the session.
		lastName = name;
		return SUCCESS;
	}

	@Action(responses = @Response(json = @JSON))
	public String flags(boolean agree, short level) {
		result = new LinkedHashMap<String, Object>();
		result.put("agree", agree);
		result.put("level", level);
		return SUCCESS;
	}

	/** Its response can't be written: the owner's name fails. */
	@Action(responses = @Response(json = @JSON))
	public String broken() {
		result = new LinkedHashMap<String, Object>();
		// The anonymous Member's getName throws, so writing this result as JSON is expected to
		// fail.
		result.put("owner", new Member() {
			public String getName() {
				throw new IllegalStateException("no name");
			}
		});
		return SUCCESS;
	}

	@Action(responses = @Response(json = @JSON(simply = true)))
	public String last() {
		result = new LinkedHashMap<String, Object>();
		result.put("lastName", lastName);
		return SUCCESS;
	}

	/** A bean whose properties are all declared by its superclass. */
	public static class Member extends Person {
	}
}
