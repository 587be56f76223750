/*
 * Collects the output of one request: a lazily created map of named values, plus a session
 * reference for values that must outlive the request. deepCopy merges another context's values
 * into this map, replacing keys with the same name. The session must be set before addToSession is
 * used.
 */
package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.mvc.exception.FrameworkException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ResponseContext implements Serializable {

    /**
     * Null until the first addToRequest or a deepCopy from a non-empty source, so every reader
     * must handle a null map, as getResponseObject does.
     */
    protected Map<String, Object> responseDataMap; //返回对象Map
    protected SessionContext sessionContext;//会话上下文

    public void addToRequest(String _key, Object _value) {
        if (this.responseDataMap == null)
            this.responseDataMap = new HashMap<String, Object>();
        this.responseDataMap.put(_key, _value);
    }

    /**
     * Unlike addToRequest, this can fail. Any exception from the session is wrapped in
     * FrameworkException, and one is also thrown when no session is set.
     */
    public void addToSession(String _key, Object _value) {
        if (sessionContext != null) {
            try {
                sessionContext.add(_key, _value);
            }
            catch (Exception e) {
                throw new FrameworkException("Add value to session failure!", e);
            }
        } else {
            throw new FrameworkException("SessionContext is null,add value to session failure!");
        }
    }

    public Map<String, Object> getResponseDataMap() {
        return responseDataMap;
    }

    public Object getResponseObject(String _key) {
        return responseDataMap != null ? responseDataMap.get(_key) : null;
    }

    /**
     * 覆盖指定从返回上下文对象中的Map，同名的对象将被替换
     */
    public void deepCopy(ResponseContext _response) {
        // Copies only map entries, not the session. Values are put by reference, not cloned. A
        // null source or a source with no map leaves this context unchanged. Example: this
        // {a=1,b=2} merged with {b=3,c=4} gives {a=1,b=3,c=4}.
        if (_response != null) {
            Map<String, Object> otherMap = _response.getResponseDataMap();
            if (otherMap == null)
                return;
            if (this.responseDataMap == null)
                this.responseDataMap = new HashMap<String, Object>();
            Set<String> otherKeySet = otherMap.keySet();
            for (String key : otherKeySet) {
                this.responseDataMap.put(key, otherMap.get(key));
            }
        }
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(SessionContext _context) {
        this.sessionContext = _context;
    }
}
