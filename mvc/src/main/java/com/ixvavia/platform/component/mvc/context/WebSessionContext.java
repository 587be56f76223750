/*
 * Adapts an HttpSession to the SessionContext interface, reading and writing attributes directly
 * on the wrapped session, so every context built over the same session sees the same data. add
 * refuses to store a context or a session inside the session. getObjectList copies the attributes
 * into a new map. destory invalidates the session, after which the servlet API rejects further
 * attribute calls on it.
 */
package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class WebSessionContext implements SessionContext{
	
	private Logger logger=LoggerFactory.getLogger(this.getClass());	
	/**
	 * Sesion
	 */
	private HttpSession session;
	public static final String sessionName="HttpSession";
	
	public WebSessionContext(HttpSession _session){
		this.session=_session;
	}
	
	public void add(String _key, Object _value) {

		// A null value passes this check and goes to setAttribute, which the servlet API treats as
		// removing the key.
		if(_value!=null&&(_value instanceof WebSessionContext||_value instanceof HttpSession))
			throw new FrameworkException("在WebSessionContext中，不能将另一个WebSessionContext对象或者HttpSession对象作为对象添加到当前Session上下文中");
		this.session.setAttribute(_key, _value);
	}

	public boolean contain(String _key) {
		// A key bound to null counts as absent, so contain is true only for non-null values.
		return this.get(_key)!=null;
	}

	public Object get(String _key) {
		return this.session.getAttribute(_key);
	}

	/**
	 * Returns a snapshot: later changes to the session are not reflected in the returned map, and
	 * changes to the map do not reach the session.
	 */
	public Map<String, Object> getObjectList() {
		Enumeration em=this.session.getAttributeNames();
		Map<String,Object> m=new HashMap<String,Object>();
		while(em.hasMoreElements()){
			String attrName=(String)em.nextElement();
			m.put(attrName, session.getAttribute(attrName));
		}
		return m;
	}
	
	public void log() {
		this.logger.info("Web Session Context:"+sessionName);
		
	}

	public void remove(String _key) {
		this.session.removeAttribute(_key);
	}
	
	public String getSessionName() {
		return sessionName;
	}

	public void destory() {
		this.session.invalidate();
	}
	
	public User getUser() {
		// Yields null when nothing is stored under the key; a non-User value there fails the cast
		// with ClassCastException.
		return (User)this.get(User.KEY_IN_SESSION);
	}

}
