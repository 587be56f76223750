/*
 * Keeps one ActionRepository per module name in a static concurrent map shared by all callers.
 * parseActionClass creates a module's repository on first use. It builds an EntryMeta from the
 * class's URI annotation and an ActionComponentMeta with one ActionMeta per Action-annotated
 * method, then registers that under the URI. findRepository answers request URIs by scanning every
 * module's repository.
 */
package com.ixvavia.platform.component.mvc.repository;

import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.utils.AnnotationUtils;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.annotation.Action;
import com.ixvavia.platform.component.mvc.annotation.URI;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ActionRepositoryManager {
	private static Logger logger = LoggerFactory.getLogger(ActionRepositoryManager.class);
	private static Map<String, ActionRepository> repositories = new ConcurrentHashMap<String, ActionRepository>();
	
	public static ActionRepository getRepository(String moduleName){
		return repositories.get(moduleName);
	}
	
	public static void setRepository(String moduleName,ActionRepository actionRepository){
		repositories.put(moduleName,actionRepository);
	}
	
	public static void removeRepository(String moduleName){
		repositories.remove(moduleName);
	}
	
	/**
	 * This is a linear scan in the map's iteration order, which is not defined. If two modules
	 * contain the same URI, which one is returned is unspecified; null means no module matched.
	 */
	public static ActionRepository findRepository(String uri){
		Iterator<Entry<String, ActionRepository>> i = repositories.entrySet().iterator(); 
		while(i.hasNext()){
			Entry<String, ActionRepository> entry = i.next();
			if(entry.getValue().contains(uri)){
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 解析Action类中的注解，并写入Action仓库
	 * @param module 所属模块
	 * @param clazz  真实的Action类
	 */
	public static void parseActionClass(Module module, Class clazz) {
		//根据传入的模块查找对应的ActionRepository
		ActionRepository repository = getRepository(module.getName());
		if(repository == null){
			repository = new ActionRepository(module);
			setRepository(module.getName(),repository);
		}
		// The class must carry the URI annotation. Without it, entry is null and the next line
		// throws a NullPointerException.
		URI entry = (URI) clazz.getAnnotation(URI.class);
		EntryMeta entryMeta = new EntryMeta(clazz, entry.path(),entry.description());
		ActionComponentMeta actionComponentMeta = new ActionComponentMeta(clazz.getName());
		//读取文件最后修改时间，用于检测文件是否更新
		URL classUrl = clazz.getResource(clazz.getSimpleName()+".class");
		File classFile = new File(classUrl.getPath());
		actionComponentMeta.setClassLastModified(classFile.lastModified());
		//解析Action配置
		Method[] methods = AnnotationUtils.getAnnotatedMethods(clazz, Action.class);
		for (Method method : methods) {
			Action action = method.getAnnotation(Action.class);
			String actionName = action.name();
			// An empty name falls back to the method name; for example, an @Action on list() with
			// no name becomes action "list".
			if (actionName.equals(""))
				actionName = method.getName();
			ActionMeta meta = new ActionMeta(actionName, method.getName(), method.getParameterTypes());
			meta.parse(action);
			actionComponentMeta.putAction(actionName, meta);
		}
		//如果URI已被映射，记录警告并覆盖
		if(repository.contains(entryMeta.getUri())){
			logger.warn("Repeat mapping uri:"+entryMeta.getUri()+" in class "+entryMeta.getActionClass().getName()+",will be overrite!");
		}else{
			logger.info("Loaded action component:"+entryMeta.getActionClass().getName()+" in module ["+module.getName()+"]");
		}
		repository.registry(entryMeta.getUri(), actionComponentMeta);
	}
}
