/*
 * Keeps the action repository in step with module lifecycle events. On a load event it clears the
 * module's proxy entries, scans the module's classpath directories with a scanner bound to the
 * module's class loader, and passes each class carrying the URI annotation to
 * ActionRepositoryManager. On an unload event it only removes that module's repository by name.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleEvent;
import com.ixvavia.platform.component.common.module.ModuleEventHandler;
import com.ixvavia.platform.component.common.module.ModuleLoadedEvent;
import com.ixvavia.platform.component.common.module.ModuleUnloadedEvent;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.mvc.annotation.URI;
import com.ixvavia.platform.component.mvc.repository.ActionRepositoryManager;
import com.ixvavia.platform.component.mvc.repository.ProxyRepository;

@Activate
public class ActionRepositoryHandler implements ModuleEventHandler {

	@Override
	public void handle(ModuleEvent moduleEvent) {
		if (moduleEvent instanceof ModuleLoadedEvent) {
			Module module = moduleEvent.getModule();

			// 删除ProxyRepository中该模块对应的所有代理类
			ProxyRepository.remove(module.getName());

			// 在模块中查找被URI注释过的类
			AnnotationRepository annotationRepository = new AnnotationRepository(
					module.getClassLoader());
			// The scanner is made new for each event and must scan the module's directories before
			// getAnnotatedClasses is asked for URI classes.
			annotationRepository.scanAnnotation(module.getClasspathDirs());
			Class<?>[] annotatedClasses = annotationRepository
					.getAnnotatedClasses(URI.class);
			for (Class<?> clazz : annotatedClasses)
				ActionRepositoryManager.parseActionClass(module, clazz);
		} else if (moduleEvent instanceof ModuleUnloadedEvent) {
			// Removal is keyed by module name, the same key the load branch uses when clearing
			// proxies.
			ActionRepositoryManager.removeRepository(moduleEvent.getModule()
					.getName());
		}
	}
}
