/*
 * Holds the data of one request: a map of named parameters, a map of uploaded files keyed by field
 * name, an optional session reference and an action name. Parameters go straight into the map.
 * Session reads and writes go through the session reference, so setSessionContext must be called
 * before any session use. Subclasses fill the maps and the action.
 */
package com.ixvavia.platform.component.mvc.context;

import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RequestContext implements Serializable {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    protected Map<String, Object> requestDataMap = new HashMap<String, Object>();// 存储客户端和服务器端交换的数据
    protected Map<String, FileUploaded> fileUploadedMap = new HashMap<String, FileUploaded>();// 存储上传文件
    protected SessionContext sessionContext;
    /**
     * Stays null unless a subclass assigns it, since this class has no setter for it.
     */
    protected String action = null;

    public void addRequestParam(String _key, Object _value) {
        requestDataMap.put(_key, _value);
    }

    /**
     * Replaces a value already stored under the same key, logging a warning with the old value
     * first. Throws FrameworkException when no session has been set.
     */
    public void addSessionParam(String _key, Object _value) throws Exception {
        if (sessionContext != null) {
            if (sessionContext.contain(_key)) {
                logger.warn("数据对象:" + _key + "已经存在，当前操作将覆盖原始值:" + sessionContext.get(_key).toString());
            }
            sessionContext.add(_key, _value);
        } else {
            throw new FrameworkException("不能向Session上下文添加对象(" + _key + "," + _value.toString() + ")");
        }
    }

    public Map<String, Object> getRequestParamsMap() {
        return requestDataMap;
    }

    public Map<String, FileUploaded> getFileUploadedMap() {
        return fileUploadedMap;
    }

    /**
     * Returns null both for an unknown key and for a key stored with a null value, so the two
     * cases cannot be told apart here.
     */
    public Object getRequestParameter(String _key) { //获取请求参数
        return requestDataMap != null ? requestDataMap.get(_key) : null;
    }

    /**
     * Unlike addSessionParam, a missing session is not an error here: a warning is logged and null
     * is returned.
     */
    public Object getSessionParameter(String _key) throws Exception { //获取会话参数
        if (sessionContext != null) {
            return sessionContext.get(_key);
        } else {
            logger.warn("由于该对象还没有设置Session上下文的引用，参数:" + _key + "没有找到");
            return null;
        }
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void setSessionContext(SessionContext _sessionContext) {
        this.sessionContext = _sessionContext;
    }

    public String getAction() {
        return action;
    }
}
