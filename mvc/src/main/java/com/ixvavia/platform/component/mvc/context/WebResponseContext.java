/*
 * Turns a response context into servlet output. Callers fill the inherited value map and choose a
 * mode, then navigate writes the result. navigate takes the first mode that applies, in a fixed
 * order: redirect URL, forward URL with the values copied to request attributes, a script snippet,
 * JSON, then plain text. When none applies it writes nothing. Before JSON or text output, values
 * built as cglib proxies are copied to plain instances of their superclass. Both servlet objects
 * must be set, normally through the two-argument constructor.
 */
package com.ixvavia.platform.component.mvc.context;

import com.alibaba.fastjson.JSON;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.cglib.beans.BeanCopier;
import net.sf.cglib.proxy.Enhancer;

public class WebResponseContext extends ResponseContext {
    private HttpServletResponse httpResponse;
    private HttpServletRequest httpRequest;

    private String responseJsWindowStr;
    private String responseURL;

    private boolean responseXML = false;//Default
    private boolean responseJSON = false;//Default
    private boolean responseText = false;
    private boolean simply = false;
    private String redirectURL;
    private String contentType;

    public WebResponseContext() {
    }

    /**
     * getSession() creates an HTTP session when none exists, so the inherited addToSession has a
     * session to write to.
     */
    public WebResponseContext(HttpServletRequest _httpRequest, HttpServletResponse _httpResponse) {
        this.httpResponse = _httpResponse;
        this.httpRequest = _httpRequest;
        this.setSessionContext(new WebSessionContext(_httpRequest.getSession()));
    }

    public void setResponseJSON(boolean _responseJSON) {
        this.responseJSON = _responseJSON;
    }

    public void setSimply(boolean simply) {
        this.simply = simply;
    }

    public void setResponseText(boolean responseText) {
        this.responseText = responseText;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The script tag is added at set time, so navigate writes the stored string unchanged.
     * Example: alert(1) is stored as <script language="javascript">alert(1)</script>.
     */
    public void setResponseJsWindowStr(String _responseJsWindowStr) {
        StringBuffer sb = new StringBuffer();
        sb.append("<script language=\"javascript\">").append(_responseJsWindowStr).append("</script>");
        this.responseJsWindowStr = sb.toString();
    }

    public void setResponseURL(String _responseURL) {
        this.responseURL = _responseURL;
    }

    protected String getResponseURL() {
        return this.responseURL;
    }

    protected void setResponseData(ResponseContext _responseData) throws Exception {
        this.deepCopy(_responseData);//复制返回对象
    }

    public String getContextPath() {
        return this.httpRequest.getContextPath();
    }

    /**
     * Empties the value map but keeps the URLs and mode flags. After this call, JSON or text
     * output would still be produced, just from an empty map.
     */
    public void clean() {
        if (responseDataMap != null)
            responseDataMap.clear();
    }

    /**
     * Throws RuntimeException before writing anything when either servlet object is missing. Any
     * later failure is printed and rethrown unchanged.
     */
    public void navigate() throws Exception { //执行navigate
        if (httpResponse == null)
            throw new RuntimeException("HttpServletResponse is null, pls set it");
        if (httpRequest == null)
            throw new RuntimeException("HttpServletRequest is null, pls set it");
        try {
            if (redirectURL != null) {
                httpResponse.sendRedirect(redirectURL);
            } else if (responseURL != null) {
                // Each response value becomes a request attribute under its own key, so the
                // forwarded view can read it.
                if (responseDataMap != null) {
                    Set<Map.Entry<String, Object>> set = responseDataMap.entrySet();
                    for (Map.Entry<String, Object> entry : set) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        httpRequest.setAttribute(key, value);
                    }
                }
                httpRequest.getRequestDispatcher(responseURL).forward(httpRequest, httpResponse);
            } else if (responseJsWindowStr != null) {
                httpResponse.setContentType("text/html; charset=UTF-8");
                httpResponse.getWriter().println(responseJsWindowStr);
            } else if (responseJSON && responseDataMap != null) {
                Map<String, Object> jsonResponse = responseDataMapDeepCopy();
                String jsonString = "";
                // With simply set, only one bare value is written: each entry overwrites
                // jsonString, so with several entries the last one in HashMap iteration order is
                // the one sent.
                if (simply) {
                    Set<Map.Entry<String, Object>> set = jsonResponse.entrySet();
                    for (Map.Entry<String, Object> entry : set)
                        jsonString = JSON.toJSONString(entry.getValue());
                } else {
                    jsonString = JSON.toJSONString(jsonResponse);
                }
                if (StringUtils.isNotNullAndBlank(contentType)) {
                    httpResponse.setContentType(contentType);
                }
                else {
                    // A content type that was set wins. Otherwise, a callback parameter switches
                    // the type to text/javascript, and only a callback made of word characters,
                    // dots and $ wraps the JSON. For example, callback=cb.f gives cb.f({...});,
                    // while callback=a(b) sends unwrapped JSON under the script type.
                    String cb = httpRequest.getParameter("callback");
                    if (cb != null) {
                        httpResponse.setContentType("text/javascript; charset=utf-8");
                        if (cb.matches("[\\w.$]+"))
                            jsonString = cb + "(" + jsonString + ");";
                    } else
                        httpResponse.setContentType("application/x-json; charset=utf-8");
                }
                httpResponse.getWriter().write(jsonString);
            } else if (responseText && responseDataMap != null) {
                Map<String, Object> jsonResponse = responseDataMapDeepCopy();
                String result = "";
                Set<Map.Entry<String, Object>> set = jsonResponse.entrySet();
                for (Map.Entry<String, Object> entry : set) {
                    Object value = entry.getValue();
                    result = (value != null) ? value.toString() : "";
                }
                if (StringUtils.isNotNullAndBlank(contentType)) {
                    httpResponse.setContentType(contentType);
                } else {
                    httpResponse.setContentType("text/plain; charset=UTF-8");
                }
                httpResponse.getWriter().write(result);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpServletResponse response) {
        this.httpResponse = response;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    // 将cglib代理对象复制为其父类的普通对象
    private Map<String, Object> responseDataMapDeepCopy() {
        Map<String, Object> response = new HashMap<String, Object>();
        Set<Map.Entry<String, Object>> set = responseDataMap.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null && Enhancer.isEnhanced(value.getClass())) {
                Class targetClass = value.getClass().getSuperclass();
                Object targetObject = ClassUtils.newInstance(targetClass, null);
                BeanCopier copier = BeanCopier.create(value.getClass(), targetClass, false);
                copier.copy(value, targetObject, null);
                response.put(key, targetObject);
            } else {
                response.put(key, value);
            }
        }
        return response;
    }

}
