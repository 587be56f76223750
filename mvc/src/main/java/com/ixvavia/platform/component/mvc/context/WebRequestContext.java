/*
 * Builds a RequestContext from a servlet request at construction. It flags Ajax calls from the
 * X-Requested-With header, binds a session wrapper and then fills the parameter map.
 * generateRequestParam reads three sources in order: an Ajax non-multipart body parsed as JSON or
 * else as a form string, then the servlet parameters, then the parts of a multipart POST. Later
 * sources therefore replace earlier keys with the same name. The other getters read straight from
 * the wrapped request, which only the argument constructor sets.
 */
package com.ixvavia.platform.component.mvc.context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.ixvavia.platform.component.common.utils.ChangeUtils;
import com.ixvavia.platform.component.mvc.framework.Framework;

import java.io.BufferedReader;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.lang.StringUtils;

public class WebRequestContext extends RequestContext {

    private HttpServletRequest request;
    /**
     * Set once in the constructor. It decides whether the body is parsed and whether servlet
     * parameter values are stored raw or passed through ChangeUtils.changeToUTF8.
     */
    private boolean isXMLHttpRequest = false;

    final static String MULTIPART = "multipart/";
    /**
     * In bytes: 5,000,000. Used both as the size above which an upload item is kept on disk rather
     * than in memory, and as the limit for the whole multipart request.
     */
    static int MAX_UPLOAD_FILE_SIZE = 5000000;
    static String DEFAULT_ENCODING = "UTF-8";

    public WebRequestContext() {}

    /**
     * The order matters: the Ajax flag must be known before generateRequestParam runs, because
     * that flag selects body parsing and value conversion.
     */
    public WebRequestContext(HttpServletRequest _request) throws Exception {
        this();//生成父类
        this.request = _request;
        // The flag is set when the header value contains XMLHttpRequest anywhere. A missing header
        // leaves it false.
        String requestHeader = request.getHeader("X-Requested-With");
        if (requestHeader != null)
            isXMLHttpRequest = requestHeader.indexOf("XMLHttpRequest") != -1;
        // getSession(true) creates an HTTP session when none exists, so every context built here
        // has a session wrapper.
        this.setSessionContext(new WebSessionContext(_request.getSession(true)));
        this.generateRequestParam();//生成请求
    }

    public Cookie[] getCookie(){
        return this.request.getCookies();
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    /**
     * Tries the x-forwarded-for, Proxy-Client-IP and WL-Proxy-Client-IP headers in turn, skipping
     * any that are null, empty or "unknown" in any case, and finally falls back to the socket
     * address. A forwarded header is returned whole, so a value like "a, b" comes back as that
     * full comma list.
     */
    public String getRemoteAddress() {
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    public String getRemoteHost() {
        return request.getRemoteHost();
    }

    public String getSessionId() {
        return request.getRequestedSessionId();
    }

    public int getRemotePort() {
        return request.getRemotePort();
    }

    public String getRequestURI() {        //获取请求URI
        return request.getRequestURI();
    }

    public String getRealPath() {        //获取绝对路径
        return request.getSession().getServletContext().getRealPath("/");
    }

    public String getRequestURL() {        //获取请求URL
        return request.getRequestURL().toString();
    }

    /**
     * Cuts off the context path, then the configured servlet path when it is not blank, then the
     * last dot and everything after it. Example: URI /app/do/user/list.action with context /app
     * and servlet path /do gives /user/list. A URI with no dot keeps its remaining text unchanged.
     */
    public String getRequestMappingURI() {
        String servletMappingPath = Framework.getInstance().getAppConfiguration().getServletPath();
        String uri = getRequestURI().substring(request.getContextPath().length());
        if (StringUtils.isBlank(servletMappingPath)) {//无映射
            return StringUtils.substringBeforeLast(uri, ".");
        }
        String mappingUri = uri.substring(servletMappingPath.length());
        return StringUtils.substringBeforeLast(mappingUri, ".");
    }


    /**
     * Reads the whole body and, when it is not blank, adds each top-level entry of a JSON object
     * as is, with nested values left as parsed. On any parse failure, the same text is read as a
     * form string instead. An empty body adds nothing.
     */
    private void processJSONParams() throws Exception {//生成Map参数，Key->Value格式
        BufferedReader reader = request.getReader();
        StringBuffer buffer = new StringBuffer();
        String str;
        // readLine drops line breaks, so a body spread over several lines is joined with no
        // separator between the lines.
        while ((str = reader.readLine()) != null) {
            buffer.append(str);
        }
        String jsonString = buffer.toString(); //JSON字符串
        if (jsonString != null && jsonString.trim().length() > 0) {
            try {
                Map<String, Object> params = JSONObject.parseObject(jsonString, Map.class, Feature.DisableSpecialKeyDetect); //浅复制
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    this.addRequestParam(entry.getKey(), entry.getValue()); // 直接Map进行add
                }
            } catch (Throwable e) { //如果解析JSON异常，按表单参数格式(a=1&b=2)解析
                // Form fallback: splits on "&", then on the first "=", and URL-decodes name and
                // value as UTF-8. Pieces without "=" are dropped, and repeated names collect their
                // values in order. Example: a=1&b=2&a=3 gives a -> [1,3] and b -> [2].
                Map<String, List<String>> jsonParameters = new HashMap<String, List<String>>();
                String[] paramArray = jsonString.split("&");
                for (String param : paramArray) {
                    int idx = param.indexOf("=");
                    if (idx != -1) {
                        String paramName = URLDecoder.decode(param.substring(0, idx), DEFAULT_ENCODING);
                        String paramValue = URLDecoder.decode(param.substring(idx + 1), DEFAULT_ENCODING);
                        if (jsonParameters.containsKey(paramName)) {
                            jsonParameters.get(paramName).add(paramValue);
                        } else {
                            List<String> values = new ArrayList<String>();
                            values.add(paramValue);
                            jsonParameters.put(paramName, values);
                        }
                    }
                }
                for (Map.Entry<String, List<String>> entry : jsonParameters.entrySet()) {
                    List<String> values = entry.getValue();
                    String name = entry.getKey();
                    // A name seen once is stored as a plain String, and a repeated name as a
                    // String[]. Readers of these keys must handle both types.
                    if (values.size() > 1)
                        this.addRequestParam(name, values.toArray(new String[values.size()]));
                    else
                        this.addRequestParam(name, values.get(0));
                }
            }
        }
    }

    /**
     * Parses every part of a multipart request with commons-fileupload. Form fields go into the
     * parameter map, decoded as UTF-8. Each file part becomes a FileUploaded holding the field
     * name, the bare file name and the whole content as bytes. Two file parts with the same field
     * name leave only the later one, since the file map keeps one entry per name.
     */
    private void processMultipartParams() throws Exception {//生成Map参数，Key->Value格式
        org.apache.commons.fileupload.RequestContext requestContext = new ServletRequestContext(this.request);
        if (ServletFileUpload.isMultipartContent(requestContext)) { //是否文件上传提交
            DiskFileItemFactory factory = new DiskFileItemFactory();//创建工厂对象
            factory.setSizeThreshold(MAX_UPLOAD_FILE_SIZE);
            ServletFileUpload upload = new ServletFileUpload(factory);//上传文件API
            // A request over the limit makes parseRequest throw a FileUploadException, which is
            // rethrown below as a ServletException.
            upload.setSizeMax(MAX_UPLOAD_FILE_SIZE);
            upload.setHeaderEncoding(DEFAULT_ENCODING);
            try {
                List items = upload.parseRequest(requestContext);//解析请求
                for (Object item : items) {
                    FileItem fileItem = (FileItem) item;
                    String paramName = fileItem.getFieldName();
                    if (!fileItem.isFormField()) { //上传文件
                        String sourcePath = fileItem.getName();//源文件完整路径
                        // Wrapping the sent name in File and taking getName keeps only the part
                        // after the last separator of this platform, dropping any directory path
                        // included in the name.
                        String fileName = new File(sourcePath).getName();
                        FileUploaded fileUploaded = new FileUploaded(paramName, fileName, fileItem.get());
                        this.fileUploadedMap.put(paramName, fileUploaded);//存在文件上传
                    } else {
                        this.addRequestParam(paramName, fileItem.getString(DEFAULT_ENCODING));
                    }
                }
            }
            catch (FileUploadException e) {
                throw new ServletException("File upload failed,maybe file is too large!", e);
            }
        }
    }

    /**
     * Multipart parts are handled last, after the loop below, so their form fields replace
     * same-named entries added from the body or the servlet parameters.
     */
    protected void generateRequestParam() throws Exception { //获取请求参数,存储至Map
        String actionUrl = request.getRequestURI();
        // Takes the last path segment. When it ends in .action, the text before its first dot
        // becomes the action: /app/user/save.action gives save.
        actionUrl = StringUtils.substringAfterLast(actionUrl, "/");
        if (actionUrl.endsWith(".action"))
            action = StringUtils.substringBefore(actionUrl, ".");
        // Only Ajax calls that are not multipart read the body. The servlet parameters added next
        // then replace body keys with the same name.
        if (isXMLHttpRequest && !isMultipartContent(request))
            processJSONParams();//处理JSON
        Enumeration enumeration = request.getParameterNames();
        if (enumeration != null) { //遍历参数
            while (enumeration.hasMoreElements()) {
                String paramName = (String) enumeration.nextElement();
                String[] paramValues = request.getParameterValues(paramName);
                // A parameter whose trimmed name is action overrides the action taken from the URL
                // and is never stored in the parameter map.
                if (paramName.trim().equals("action")) {
                    action = request.getParameter("action");
                    continue;
                }
                // A single value is stored as a String, converted by ChangeUtils.changeToUTF8
                // unless the call is Ajax. A parameter whose name is the text null is stored with
                // a null value.
                if (paramValues != null && paramValues.length == 1) {
                    if (!paramName.equals("null")) {
                        if (isXMLHttpRequest)
                            this.addRequestParam(paramName, paramValues[0]);
                        else
                            this.addRequestParam(paramName, ChangeUtils.changeToUTF8(paramValues[0]));
                    } else
                        this.addRequestParam(paramName, null); // null
                } else {
                    // With several values, reflush and layer keep only the last one. Every other
                    // name gets a new String[] in which each value equal to the text null becomes
                    // null, so [x, null] is stored as {x, null}.
                    if (paramValues == null)
                        this.addRequestParam(paramName, null);
                    else {
                        if (paramName.equals("reflush") || paramName.equals("action") || paramName.equals("layer"))//HardCode程序固定参数
                            this.addRequestParam(paramName, paramValues[paramValues.length - 1]);
                        else {
                            String[] tempArray = new String[paramValues.length];
                            for (int i = 0; i < paramValues.length; i++) {
                                if (!paramValues[i].equals("null")) {
                                    if (isXMLHttpRequest)
                                        tempArray[i] = paramValues[i];
                                    else
                                        tempArray[i] = ChangeUtils.changeToUTF8(paramValues[i]);
                                } else
                                    tempArray[i] = null;
                            }
                            this.addRequestParam(paramName, tempArray);
                        }
                    }
                }
            }
        }
        //-------process upload file
        if (isMultipartContent(request))
            processMultipartParams();
    }

    /**
     * True only for a POST whose content type starts with multipart/, compared case-insensitively.
     * For example, "Multipart/form-data; boundary=x" matches, while any GET or PUT does not.
     */
    private static boolean isMultipartContent(HttpServletRequest request) {
        if (!"POST".equals(request.getMethod().toUpperCase()))
            return false;
        String contentType = request.getContentType();
        if (contentType != null && contentType.toLowerCase().startsWith(MULTIPART))
            return true;
        else
            return false;
    }

    public boolean isXMLHttpRequest() {
        return isXMLHttpRequest;
    }

}
