/*
 * Defines the serializable session store used by the request and response contexts. It offers
 * keyed add, get, contain and remove, plus bulk access, session name, user, logging and teardown.
 */
package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.mvc.User;

import java.io.Serializable;
import java.util.Map;

public interface SessionContext extends Serializable {
    public boolean contain(String key);

    public Object get(String key);

    public void add(String key, Object obj);

    public void remove(String key);

    public void log();

    public Map<String, Object> getObjectList();

    public String getSessionName();

    public User getUser();

    public void destory();

}
