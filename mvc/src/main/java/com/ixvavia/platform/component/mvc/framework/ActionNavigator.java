/*
 * Dispatches a mapped web request to an action method and turns the name the method returns into a
 * response. navigate skips plain view files, finds the repository for the mapping URI and runs the
 * accepting interceptors. processRequest then builds or proxies the action instance, binds method
 * arguments and setter fields from the request, invokes the method and copies getter values into
 * request or session scope. responseHandler maps the returned name through the action's
 * ResponseMeta to a forward, redirect, JavaScript, JSON or text response, after which afterAction
 * interceptors run and response.navigate() sends it. A SecurityAccessException anywhere in its
 * cause chain becomes a refusal alert, and other exceptions propagate.
 */
package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.utils.MethodVisitor;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.Messages;
import com.ixvavia.platform.component.mvc.User;
import com.ixvavia.platform.component.mvc.annotation.HttpScope;
import com.ixvavia.platform.component.mvc.annotation.Scope;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.context.ModuleContext;
import com.ixvavia.platform.component.mvc.context.ParameterContext;
import com.ixvavia.platform.component.mvc.context.WebRequestContext;
import com.ixvavia.platform.component.mvc.context.WebResponseContext;
import com.ixvavia.platform.component.mvc.exception.AppException;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.framework.processor.RequestProcessor;
import com.ixvavia.platform.component.mvc.framework.processor.RequestProcessorFactory;
import com.ixvavia.platform.component.mvc.interceptor.ActionInterceptor;
import com.ixvavia.platform.component.mvc.repository.ActionComponentMeta;
import com.ixvavia.platform.component.mvc.repository.ActionMeta;
import com.ixvavia.platform.component.mvc.repository.ActionRepository;
import com.ixvavia.platform.component.mvc.repository.ActionRepositoryManager;
import com.ixvavia.platform.component.mvc.security.ActionSecurityProxy;
import com.ixvavia.platform.component.mvc.security.SecurityAccessException;
import com.ixvavia.platform.component.mvc.service.api.ServiceFactory;
import com.ixvavia.platform.component.mvc.utils.JavaScriptUtils;
import com.ixvavia.platform.component.mvc.utils.VelocityUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ActionNavigator {
	
	/**
	 * Extensions that bypass action dispatch, matched against the raw request URI: "/app/page.jsp"
	 * gives "jsp" and is redirected to itself, while a URI with no extension gives "" and goes on
	 * to dispatch.
	 */
	private static final String[] VIEW_SUFFIX = {"jsp", "html", "htm"};
	
	/**
	 * Response name that processRequest returns when a non-portal action has no user in session;
	 * navigate handles it itself and never looks it up in ResponseMeta.
	 */
	private static final String SESSION_BROKEN = "_session_broken";
	
	private Logger logger = LoggerFactory.getLogger(ActionNavigator.class);
	
	/**
	 * Filled once in the constructor and kept in ascending priority order, which is the order both
	 * beforeAction and afterAction walk.
	 */
	private List<ActionInterceptor> interceptors = new ArrayList<ActionInterceptor>();
	
	public ActionNavigator() {
		Set<String> supportedInterceptors =  ExtensionLoader.getExtensionLoader(ActionInterceptor.class).getSupportedExtensions();
		for(String name : supportedInterceptors) {
			interceptors.add(ExtensionLoader.getExtensionLoader(ActionInterceptor.class).getExtension(name));
		}
		
		//对拦截器按优先级进行排序
		Collections.sort(interceptors, new Comparator<ActionInterceptor>() {
			public int compare(ActionInterceptor o1, ActionInterceptor o2) {
				// Lower priority values sort first, so priorities 1 and 5 give -4 and 1 runs
				// first; Collections.sort is stable, so equal priorities keep the loader's order.
				return o1.getPriority() - o2.getPriority();
			}
		});
	}
	
	/**
	 * 在Action执行前的处理逻辑
	 * @param request
	 * @param response
	 */
	private void beforeAction(WebRequestContext request, WebResponseContext response) {
		String uri = request.getRequestMappingURI();
		// Each interceptor decides from the mapping URI whether it applies; an exception thrown
		// here reaches navigate's catch and goes through allExceptionHandler.
		for(ActionInterceptor interceptor : interceptors) {
			if(interceptor.isAccept(uri)) {
				interceptor.beforeAction(request, response);
			}
		}
	}
	
	/**
	 * 在Action执行后的处理逻辑，仅在action执行无异常时
	 * @param request
	 * @param response
	 */
	private void afterAction(WebRequestContext request, WebResponseContext response) {
		String uri = request.getRequestMappingURI();
		// Runs only after responseHandler completes, so it is skipped for SESSION_BROKEN and for
		// any failure.
		for(ActionInterceptor interceptor : interceptors) {
			if(interceptor.isAccept(uri)) {
				interceptor.afterAction(request, response);
			}
		}
	}
	
	/**
	 * 执行请求的分发操作导航
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void navigate(WebRequestContext request, WebResponseContext response) throws Exception {
		String uri = request.getRequestMappingURI();
		// The extension check uses the raw request URI, while dispatch uses the mapping URI held
		// in uri.
		if(ArrayUtils.contains(VIEW_SUFFIX, FilenameUtils.getExtension(request.getRequestURI()))) {
			response.setRedirectURL(request.getRequestURL());
			response.navigate();
			return;
		}

		try {
			// A missing repository raises AppException, which allExceptionHandler rethrows because
			// it is not a security failure.
			ActionRepository repository = ActionRepositoryManager.findRepository(uri);
			if (repository == null) {
				throw new AppException("Can not find uri " + uri + " mapping action class!");
			}
			
			// Interceptors run before the action component and action are resolved, so they also
			// see requests whose action later turns out to be unknown.
			beforeAction(request,response);
			
			ActionComponentMeta actionComponentMeta = repository.getActionComponentMeta(uri);
			String responseName = processRequest(repository.getModule(), actionComponentMeta, request, response);
			// Checked before the ActionMeta lookup, because this name has no ResponseMeta entry.
			if (SESSION_BROKEN.equals(responseName)) {
				logger.info("Must be login or session timeout，pls login try again!");
				// With context path "/shop" and login page "/login.jsp", the script alerts the
				// timeout message and then sets top.location='/shop/login.jsp', replacing any
				// frameset.
				String jsString = "alert('" + Messages.getMessage(Messages.MESSAGE_ID_LOGIN_TIMETOUT, null) + "');" + "top.location='" + request.getContextPath() + Framework.getInstance().getAppConfiguration().getLoginPageUrl() + "';";
				response.setResponseJsWindowStr(jsString);
				response.navigate();
				return;
			} else {	
				// 根据action获取ActionMeta，再由responseName获取对应的ResponseMeta
				ActionMeta meta = actionComponentMeta.getActionMeta(request.getAction());
				if (meta == null) {
					throw new FrameworkException("Can not find action(" + request.getAction() + ") repsonses in class " + actionComponentMeta.getActionClass());
				}
				
				// A null name means the action method itself returned null.
				if (responseName == null) {
					throw new FrameworkException("Action(" + request.getAction() + ") response result is null!");
				}
				
				responseHandler(responseName, meta, request, response);
				
				afterAction(request,response);
				
				response.navigate();
			}
		} catch (Exception e) {
			// Every failure in the dispatch path above, including interceptor and response errors,
			// passes through here.
			allExceptionHandler(request, response, e);
		}
	}
	
	/**
	 * 根据responseName获得实际的Response
	 * 
	 * @param responseName 返回值的名称.
	 * @param meta Action's metadata.
	 * @param request Http Servlet request.
	 * @param response Http Servlet response.
	 * @throws Exception
	 */
	private void responseHandler(String responseName, ActionMeta meta, WebRequestContext request, WebResponseContext response) throws Exception {
		// Every template below is rendered with Velocity against the response data map, so URLs,
		// messages and scripts can use values held there.
		ActionMeta.ResponseMeta responseMeta = meta.getResponseMeta(responseName);
		
		switch (responseMeta.getType()) {
		case FORWARD:
		// FORWARD and any type not listed below share this branch.
		default:
			String forwardUrl = VelocityUtils.evaluate(responseMeta.getUrl(), response.getResponseDataMap());
			String requestURI = StringUtils.substringBefore(forwardUrl,"?");
			// Only the part before "?" is tested: "/order/list.action?id=7" becomes a client-side
			// navigation to the full URL from getActualUrl, while "/order/list.jsp" is set as the
			// server-side response URL.
			if(requestURI.endsWith(".action")) {
				navigateToURL(response, getActualUrl(request.getContextPath(),forwardUrl));
			} else {
				response.setResponseURL(forwardUrl);
			}
			break;
		case REDIRECT:
			String redirectUrl = VelocityUtils.evaluate(responseMeta.getUrl(), response.getResponseDataMap());
			// The rendered redirect URL is used as given, with no context or servlet path added.
			response.setRedirectURL(redirectUrl);
			break;
		case ALERT:
			String alertMessage = VelocityUtils.evaluate(responseMeta.getMessage(), response.getResponseDataMap());
			// An empty URL gives an alert followed by a history step back; otherwise the URL is
			// prefixed with the response meta's context path, or with the request's when that is
			// empty.
			if("".equals(responseMeta.getUrl())) {
				navigateToAlertWindow(response, JavaScriptUtils.escape(alertMessage));
			} else {
				String url = VelocityUtils.evaluate(responseMeta.getUrl(), response.getResponseDataMap());
				if("".equals(responseMeta.getContextPath())) {
					url = getActualUrl(request.getContextPath(), url);
				} else {
					url = getActualUrl(responseMeta.getContextPath(), url);
				}
				navigateToAlertWindow(response, JavaScriptUtils.escape(alertMessage), url);
			}
			break;
		case CONFIRM:
			// Both confirm targets are rendered and prefixed in the same way as the ALERT URL.
			String yesUrl = VelocityUtils.evaluate(responseMeta.getUrl(), response.getResponseDataMap());
			String noUrl = VelocityUtils.evaluate(responseMeta.getCancelUrl(), response.getResponseDataMap());
			String confirmMessage = VelocityUtils.evaluate(responseMeta.getMessage(), response.getResponseDataMap());
			
			if("".equals(responseMeta.getContextPath())) {
				// getActualUrl adds the context path even to an empty URL, so an empty cancel URL
				// with context "/shop" becomes "/shop".
				yesUrl = getActualUrl(request.getContextPath(), yesUrl);
				noUrl = getActualUrl(request.getContextPath(), noUrl);
			} else {
				yesUrl = getActualUrl(responseMeta.getContextPath(), yesUrl);
				noUrl = getActualUrl(responseMeta.getContextPath(), noUrl);
			}
			navigateToConfirmWindow(response, JavaScriptUtils.escape(confirmMessage), yesUrl, noUrl);
			break;
		case JAVASCRIPT:
			String jsContent = VelocityUtils.evaluate(responseMeta.getJavascript(), response.getResponseDataMap());
			// The rendered script is handed to the response as it is, with no escaping.
			response.setResponseJsWindowStr(jsContent);
			break;
		case JSON:
			// JSON and TEXT only set flags, content type and the simply option; this method writes
			// no body for them.
			response.setResponseJSON(true);
			response.setContentType(responseMeta.getContentType());
			response.setSimply(responseMeta.isSimply());
			break;
		case TEXT:
			response.setResponseText(true);
			response.setContentType(responseMeta.getContentType());
			response.setSimply(responseMeta.isSimply());
			break;
		}
	}
	
	/**
	 * 获取实际的连接地址
	 * @param contextPath Web项目的上下文路径
	 * @param url 原始的连接地址
	 * @return 真实的连接地址
	 */
	private String getActualUrl(String contextPath,String url) {
		//补齐页面的前缀
		StringBuilder sb = new StringBuilder(contextPath);
		
		// With context "/shop", servlet path "/app" and url "/order/list.action?id=7", the result
		// is "/shop/app/order/list.action?id=7"; "/app/order/list.action" gets only "/shop", and
		// "/index.jsp" becomes "/shop/index.jsp".
		String requestURI = StringUtils.substringBefore(url,"?");
		if(requestURI.endsWith(".action") && !url.startsWith(Framework.getInstance().getAppConfiguration().getServletPath())) {
			sb.append(Framework.getInstance().getAppConfiguration().getServletPath());
		}
		
		sb.append(url);
		
		return sb.toString();
	}
	
	/**
	 * 所有异常处理,只处理SecurityAccessException异常
	 * 其他异常重新抛出
	 * 
	 * @param request the Http servlet request.
	 * @param response the Http servlet response.
	 * @param e the thrown Exception.
	 * @throws Exception 非SecurityAccessException异常重新抛出，由上一级Exception handler处理，保留原来的完整信息
	 */
	private void allExceptionHandler(WebRequestContext request, WebResponseContext response, Exception e) throws Exception {
		// ExceptionUtils.indexOfType searches the whole cause chain, so a SecurityAccessException
		// wrapped in the FrameworkException from processRequest still matches and yields the
		// refusal alert with a history step back.
		if(e instanceof SecurityAccessException || ExceptionUtils.indexOfType(e, SecurityAccessException.class) != -1) {
			navigateToAlertWindow(response, Messages.getMessage(Messages.MESSAGE_ID_REFUSE_ACCESS,null));
			response.navigate();
			return;
		} 
		// Rethrown unchanged, so callers see the original type and stack trace.
		throw e;
	}
	
	/**
	 * 处理请求对应的Action方法，实质上的请求处理由此方法完成。
	 * 
	 * @param module Action所在的模块
	 * @param actionComponentMeta WebActionClass的元信息.
	 * @param request HttpServletRequest请求数据对象
	 * @param response HttpServletResponse响应数据对象
	 * @return Action方法返回的responseName，未登录或session超时时返回SESSION_BROKEN
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String processRequest(Module module,ActionComponentMeta actionComponentMeta, WebRequestContext request, WebResponseContext response) throws Exception {
		String action = request.getAction();
		// A null ActionMeta falls through to the AppException at the end of this method.
		ActionMeta actionMeta = actionComponentMeta.getActionMeta(action);
		if (actionMeta != null) {
			logger.info("Begin [" + actionComponentMeta.getActionClass() + "#" + action+"]");
			
			final long startTime = System.currentTimeMillis();

			// 通过session得到当前用户
			User user = (User) request.getSessionContext().get(User.KEY_IN_SESSION);
			
			//检测WebAction类是否修改过，如果修改过,则重新解析该类
			Class actionClass = ClassUtils.getClass(module.getClassLoader(), actionComponentMeta.getActionClass());
			URL classUrl = actionClass.getResource(actionClass.getSimpleName() + ".class");
			// File.lastModified returns 0 when the path is not an existing file, such as a class
			// inside a jar, so the reload below only fires for class files on disk whose time is
			// newer than the recorded one.
			File classFile = new File(classUrl.getPath());
			long currentModified = classFile.lastModified();
			if(currentModified > actionComponentMeta.getClassLastModified()) {
				logger.info("Reload action class" + actionClass.getName());
				// Re-parsing refreshes the repository's metadata; actionMeta for this call was
				// already fetched above and is not fetched again.
				ActionRepositoryManager.parseActionClass(module, actionClass);
			}
			
			//标识当前的Action是否为portal模式的Action
			boolean isSpecifyPortalMode = false;
			
			// Portal mode comes from @URI(portal = true) on the action class or from the global
			// configuration.
			if(actionClass.isAnnotationPresent(URI.class)) {
				URI entry = (URI)actionClass.getAnnotation(URI.class);
				if(entry.portal()) {
					isSpecifyPortalMode = true;
				}
			}
			Object webActionInstance = null;
			if(isSpecifyPortalMode || Framework.getInstance().getAppConfiguration().isPortalMode()) {
				// Portal actions come from ServiceFactory with no user check; non-portal actions
				// need a session user and are wrapped by ActionSecurityProxy, and SESSION_BROKEN
				// is returned before anything is instantiated.
				webActionInstance = ServiceFactory.getService(actionClass);
			} else {
				if (user == null) {
					// Must be login 或session timeout，pls login try again!
					return SESSION_BROKEN;
				}
				ActionSecurityProxy proxy = new ActionSecurityProxy(module, actionClass, request, user);
				webActionInstance = proxy.getProxy();
			}
			
			//为注入的Action，设置当前的request对象及modue上下文
			if(webActionInstance instanceof WebAction) {
				WebAction webAction = (WebAction)webActionInstance;
				webAction.setRequest(request);
				webAction.setResponse(response);
				webAction.setModuleContext(new ModuleContext(module));
			}
			
			//获得方法参数类型
			Class[] parameterTypes = actionMeta.getParameterTypes();
			
			//获得方法参数名称
			String[] parameterNames = new String[parameterTypes.length];
			
			if(parameterTypes.length > 0) {
				// Parameter names are read from the class through MethodVisitor only when there
				// are parameters; otherwise the array stays empty and the loop below does not run.
				parameterNames = MethodVisitor.getMethodParamNames(module.getClassLoader(), actionComponentMeta.getActionClass(), actionMeta.getMethodName(), parameterTypes);
			}
			
			// Looked up on the runtime class, which for a security proxy is the generated
			// subclass.
			Method method = com.ixvavia.platform.component.common.utils.ClassUtils.getMethod(webActionInstance.getClass(), actionMeta.getMethodName(), parameterTypes);
			
			//由上一步获得的当前 request 对应参数值 
			Object[] parameterValues = new Object[parameterTypes.length];
			
			RequestProcessor requestProcessor = RequestProcessorFactory.getRequestProcessor(request);
			
			for(int i=0;i < parameterNames.length;i++) {
				//获得当前参数名称
				String parameterName = parameterNames[i];
				
				//获得当前参数类型
				Class<?> parameterClass = parameterTypes[i];
				
				//获得当前参数作用域
				Scope scope = Scope.REQUEST;
				
				// The scope comes from @HttpScope on the parameter's type, not on the parameter: a
				// parameter whose class is annotated @HttpScope(SESSION) is resolved from session
				// scope, and all others default to REQUEST.
				if(parameterClass.isAnnotationPresent(HttpScope.class)) {
					HttpScope httpScope = parameterClass.getAnnotation(HttpScope.class);
					scope  = httpScope.value();
				}
				ParameterContext parameterContext = new ParameterContext(parameterClass, parameterName, scope);
				parameterContext.setIndex(i);
				
				// The processor is given the parameter's position so it can resolve the value for
				// that exact argument.
				parameterValues[i] = requestProcessor.processMethodParameter(method, parameterContext);
			}
			
			// Setters run before the call and getters after it; any failure in these steps,
			// including a security rejection from the proxy, is wrapped in FrameworkException.
			try {
				//注入request中的参数
				setterRequestParameters(webActionInstance, request);
				
				//这一步很关键，最终逻辑的执行处
				String responseName = (String) com.ixvavia.platform.component.common.utils.ClassUtils.invokeMethod(webActionInstance, actionMeta.getMethodName(), parameterTypes, parameterValues);
				
				//将response数据注入request scope中
				getterResponseParameters(webActionInstance, response);
				
				final long endTime = System.currentTimeMillis();
				
				// Elapsed time is logged only when the action succeeds.
				logger.info("End   [" + actionComponentMeta.getActionClass() + "#" + action + "]" + "  milliseconds=" + (endTime-startTime));
				
				return responseName;
			} catch (Exception e) {
				throw new FrameworkException("Execute ["+ actionComponentMeta.getActionClass()+ "#"+ actionMeta.getActionName()+ "]" + " action error!", e);
			}
		} else {
			throw new AppException("Can't found request action '" + request.getRequestURL() + "' in " + actionComponentMeta.getActionClass());
		}
	}
	
	/**
	 * 为Web Action的相关属性绑定初始化请求中的参数
	 * 
	 * @param instance 创建的Web Action实例(不是cglib代理对象).
	 * @param request HttpServletRequest请求对象.
	 */
	@SuppressWarnings({ "rawtypes" })
	private void setterRequestParameters(Object instance, WebRequestContext request) {
		if (request == null) {
			return;
		}
		
		// cglib proxies are generated subclasses, so fields and setters are read from the
		// superclass while invocation still goes through the proxy instance.
		Class targetClass = instance.getClass();
		
		if(Enhancer.isEnhanced(targetClass)) {
			targetClass = targetClass.getSuperclass();
		}
		
		RequestProcessor requestProcessor = RequestProcessorFactory.getRequestProcessor(request);
		Field[] fields = com.ixvavia.platform.component.common.utils.ClassUtils.getFields(targetClass, Modifier.STATIC);
		
		for (Field field : fields) {
			String name = field.getName();
			String methodName = null;
			//仅适用于Boolean 值的检测
			if ((field.getType() == Boolean.class) || (field.getType() == Boolean.TYPE)) {
				methodName = "set" + StringUtils.capitalize(field.getName());
			} else {
				methodName = "set" + StringUtils.capitalize(field.getName());
			}
			
			// The setter must take exactly the field's type: an int field "pageNo" needs
			// setPageNo(int). When no accessible setter exists, MethodUtils returns null and the
			// field is skipped.
			Method method = MethodUtils.getAccessibleMethod(targetClass,methodName, new Class[] { field.getType() });
			if (method != null) {
				try {
					Scope scope = Scope.REQUEST;
					
					// The scope is taken from @HttpScope on the setter method; without it the
					// value comes from request scope.
					if(method.isAnnotationPresent(HttpScope.class)) {
						//作用域由setter方法上的注解决定
						HttpScope httpScope = method.getAnnotation(HttpScope.class);
						scope  = httpScope.value();
					}
					
					ParameterContext parameterContext = new ParameterContext(field.getType(), name,scope);
					
					Object value = requestProcessor.processFieldParameter(field, parameterContext);
					
					method.invoke(instance, value);
				} catch (Throwable t) {
					// Any failure while resolving or setting a value aborts binding for the whole
					// action.
					throw new FrameworkException("Set request value error!",t);
				}
			}
		}
	}
	
	/**
	 * 将Response中的参数注入请求属性中
	 * @param instance
	 * @param response
	 */
	@SuppressWarnings({ "rawtypes" })
	private void getterResponseParameters(Object instance ,WebResponseContext response) {
		if(instance == null) {
			return;
		}
		
		Class targetClass = instance.getClass();
		
		if(Enhancer.isEnhanced(targetClass)) {
			targetClass = targetClass.getSuperclass();
		}
		
		Field[] fields = com.ixvavia.platform.component.common.utils.ClassUtils.getFields(targetClass, Modifier.STATIC);
		
		for (Field field : fields) {
			// Only a no-argument "get" accessor is read: a field "active" needs getActive(), and
			// an isActive() accessor is not used.
			String methodName = "get" + StringUtils.capitalize(field.getName());
			Method method = MethodUtils.getAccessibleMethod(targetClass,methodName, new Class[]{});
			if (method != null) {
				Object result = null;
				try {
					result = method.invoke(instance);
				} catch (Throwable t) {
					throw new FrameworkException("Get response value error!",t);
				}
				
				// Null results are not published to any scope.
				if(result != null) {
					if(method.isAnnotationPresent(HttpScope.class)) {
						HttpScope httpScope = method.getAnnotation(HttpScope.class);
						// @HttpScope(SESSION) on the getter stores the value in the session, and
						// any other scope or no annotation puts it in the request, always keyed by
						// the field name.
						if(httpScope.value() == Scope.SESSION) {
							try {
								response.addToSession(field.getName(), result);
							} catch (Exception e) {
								e.printStackTrace();
								throw new FrameworkException("Add value to session scope error!",e);
							}
						} else {
							response.addToRequest(field.getName(), result);
						}
					} else {
						response.addToRequest(field.getName(), result);
					}
				}
			}
		}
	}
	
	private void navigateToConfirmWindow(WebResponseContext response, String message,String yesUrl, String noUrl) throws Exception{
		StringBuffer sb = new StringBuffer();
		// The message arrives already escaped by JavaScriptUtils.escape and is decoded in the
		// browser by unescape; the page only navigates when the chosen URL is non-empty.
		sb.append("var url=\"\"; if(confirm(unescape('").append(message).append("'))) { url='").append(yesUrl).append("'; }else{ url='").append(noUrl).append("'; } ")
		.append("if( !(url+\"\"==\"\" || url==null)) { window.location.href = url; }");
		response.setResponseJsWindowStr(sb.toString());
	}
	
	private void navigateToAlertWindow(WebResponseContext response, String _message, String url) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Alerts the decoded message and then loads the given URL.
		sb.append("alert(unescape(\"").append(_message).append("\")); window.location.href=\"").append(url).append("\";");
		response.setResponseJsWindowStr(sb.toString());
	}
	
	private void navigateToAlertWindow(WebResponseContext response, String message) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Alerts the decoded message and then goes back one page in history, used where there is
		// no target URL and for refused access.
		sb.append("alert(unescape(\"").append(message).append("\")); window.history.go(-1);");
		response.setResponseJsWindowStr(sb.toString());
	}
	
	private void navigateToURL(WebResponseContext response, String url) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Forwards to .action URLs are done by the browser through this assignment, not by a
		// server-side forward.
		sb.append("window.location.href=\"").append(url).append("\";");
		response.setResponseJsWindowStr(sb.toString());
	}
}
