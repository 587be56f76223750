/*
 * Lists the actions exposed at a URI as ActionBean entries carrying a name, a description and a
 * URL. parseAction finds the repository for the URI and its component metadata, then getActions
 * loads the action class through that repository's module class loader and reads each
 * @Action-annotated method. If no repository or metadata is found, the result is an empty list. If
 * loading or reading throws, the exception is printed and the beans collected so far are returned.
 */
package com.ixvavia.platform.component.mvc.service.internal.support;

import com.ixvavia.platform.component.common.utils.AnnotationUtils;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.repository.ActionComponentMeta;
import com.ixvavia.platform.component.mvc.repository.ActionRepository;
import com.ixvavia.platform.component.mvc.repository.ActionRepositoryManager;
import com.ixvavia.platform.component.mvc.service.internal.ActionBean;
import com.ixvavia.platform.component.mvc.service.internal.ActionParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActionParserImpl implements ActionParser {

	@Override
	public List<ActionBean> parseAction(String uri) {
		List<ActionBean> functions = new ArrayList<ActionBean>();
		ActionRepository repository = ActionRepositoryManager.findRepository(uri);
		if (repository != null) {
			ActionComponentMeta acm = repository.getActionComponentMeta(uri);
			if (acm != null) {
				// The module's own class loader is used because the action class belongs to that
				// repository's module.
				return getActions(acm.getActionClass(), repository.getModule().getClassLoader());
			}
		}
		return functions;
	}

	private List<ActionBean> getActions(String clazzName, ClassLoader classLoader) {
		List<ActionBean> actions = new ArrayList<ActionBean>();
		
		try {
			
			Class clazz = ClassUtils.forName(clazzName, classLoader);
			
			String urlPrefix = "";
			if (clazz.isAnnotationPresent(URI.class)) {
				URI entry = (URI) clazz.getAnnotation(URI.class);
				String path = entry.path();
				if (path.equals("/*")) {
					urlPrefix = "";
				} else if (path.endsWith("/*")) {
					urlPrefix = StringUtils.substringBeforeLast(path, "/");
				} else {
					urlPrefix = path;
				}
			}
			
			Method[] methods = AnnotationUtils.getAnnotatedMethods(clazz, Action.class);
			for (Method method : methods) {
				ActionBean actionBean = new ActionBean();
				Action action = method.getAnnotation(Action.class);
				String name = action.name();
				// An empty @Action name falls back to the Java method name.
				if ("".equals(action.name())) {
					name =  method.getName();
				}
				actionBean.setActionName(name);
				actionBean.setActionDesc(action.description());
				// With prefix "/user" and name "save", the URL is "/user/save.action".
				actionBean.setActionUrl(urlPrefix + "/" + name + ".action");
				actions.add(actionBean);
			}
			return actions;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actions;
	}
}
