/*
 * On each module load, finds the module's classes marked Exported and registers each one under the
 * module's name in the framework's class loader repository. Unload events are not handled, so
 * nothing here removes those registrations.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleEvent;
import com.ixvavia.platform.component.common.module.ModuleEventHandler;
import com.ixvavia.platform.component.common.module.ModuleLoadedEvent;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.annotation.Exported;
import com.ixvavia.platform.component.mvc.framework.Framework;

@Activate
public class ExportRepositoryHandler implements ModuleEventHandler {

	private static Logger logger = LoggerFactory
			.getLogger(ExportRepositoryHandler.class);

	@Override
	public void handle(ModuleEvent moduleEvent) {
		if (moduleEvent instanceof ModuleLoadedEvent) {
			Module module = moduleEvent.getModule();

			// This uses the module's own findAnnotatedClasses rather than a fresh
			// AnnotationRepository scan.
			Class<?>[] classes = module.findAnnotatedClasses(Exported.class);
			for (Class<?> clazz : classes) {
				Framework
						.getInstance()
						.getClassLoaderRepository()
						.addExportedClass(module.getName(), clazz);
			}
		}
	}
}
