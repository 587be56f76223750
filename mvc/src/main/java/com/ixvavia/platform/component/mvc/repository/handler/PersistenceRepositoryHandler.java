/*
 * Refreshes persistence metadata when a module loads. It clears the generated named SQL templates,
 * then scans the module's classpath for JPA Entity classes. It removes those classes and then
 * re-parses them in the entity repository, and parses them into the query repository. It also
 * parses the orm-prefixed mapping files from the module's conf directory. For the system module it
 * parses the framework home's orm files too. Unload events do nothing here.
 */
package com.ixvavia.platform.component.mvc.repository.handler;

import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleEvent;
import com.ixvavia.platform.component.common.module.ModuleEventHandler;
import com.ixvavia.platform.component.common.module.ModuleLoadedEvent;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.common.utils.FileFilterUtils;
import com.ixvavia.platform.component.common.utils.FileUtils;
import com.ixvavia.platform.component.mvc.framework.Framework;
import com.ixvavia.platform.component.mvc.module.SystemModule;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.query.QueryRepository;

import java.io.File;
import java.util.List;

import javax.persistence.Entity;

@Activate
public class PersistenceRepositoryHandler implements ModuleEventHandler {

	@Override
	public void handle(ModuleEvent moduleEvent) {

		if (moduleEvent instanceof ModuleLoadedEvent) {
			// This call takes no module argument, so it applies to the whole query repository,
			// before anything is parsed again.
			QueryRepository.getInstance().clearGeneratedNamedSQLTemplate();
			Module module = moduleEvent.getModule();
			AnnotationRepository annotationRepository = new AnnotationRepository(
					module.getClassLoader());
			annotationRepository.scanAnnotation(module.getClasspathDirs());
			Class<?>[] classes = annotationRepository
					.getAnnotatedClasses(Entity.class);
			// The same class array is removed first and then parsed, so reloading a module
			// re-registers its entities instead of parsing them on top of their last entries.
			EntityRepository.getInstance().removeEntityClass(classes);
			EntityRepository.getInstance().parseEntities(classes);
			QueryRepository.getInstance().parseEntities(classes);
			// Only files in the module's conf directory whose names start with "orm", for example
			// orm-user.xml, are passed on.
			List<File> mappingFiles = FileUtils.listFiles(new File(
					module.getModuleDir(), "conf"),
					FileFilterUtils.prefixFileFilter("orm"));
			QueryRepository.getInstance().parseMappingFiles(
					module.getClassLoader(), mappingFiles);

			if (module instanceof SystemModule) {
				// make sure the framework instance exists
				Framework.getInstance();
				// The framework-wide orm files are parsed after the module's own files, using the
				// system module's class loader.
				mappingFiles = FileUtils.listFiles(new File(
						Framework.FRAMEWORK_HOME, "conf"),
						FileFilterUtils.prefixFileFilter("orm"));
				QueryRepository.getInstance().parseMappingFiles(
						module.getClassLoader(), mappingFiles);
			}
		}
	}
}
