/*
 * On startup, scans every class path entry for @Entity classes using the thread's context class
 * loader. The classes go first to EntityRepository and then to QueryRepository, and SQL template
 * mapping files are then loaded from each entry. On stop, the generated named SQL templates are
 * dropped and every registered cache factory is cleared. index always returns 0.
 */
package com.ixvavia.platform.component.persistence;

import com.ixvavia.platform.component.common.Constants;
import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;
import com.ixvavia.platform.component.common.utils.FileFilterUtils;
import com.ixvavia.platform.component.common.utils.FileUtils;
import com.ixvavia.platform.component.persistence.cache.CacheFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.query.QueryRepository;

import java.io.File;
import java.util.List;

import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持久化容器，在持久化组件启动后加载实体映射和sql模板
 *
 *
 */
@Activate
public class PersistenceContainer implements Container {

    private Logger logger = LoggerFactory.getLogger(PersistenceContainer.class);

    @Override
    public void startup() {
        logger.info("Startup persistence container......");

        //加载实体管理的类加载器
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The class path string is split on the platform path separator.
        String[] classpaths = Constants.JAVA_CLASS_PATH.split(Constants.PATH_SEPARATOR);

        // Entries that are blank after trimming leave a null slot in files, and both the scan and
        // the mapping loop below receive those slots.
        File[] files = new File[classpaths.length];
        for(int i = 0; i < classpaths.length; i++)
        {
            if (classpaths[i].trim().length() > 0)
            {
                files[i] =  new File(classpaths[i]);
            }
        }

        // 扫描实体
        AnnotationRepository repository = new AnnotationRepository(classLoader);
        // The pattern ".*" passed to the scan matches every name.
        repository.scanAnnotation(files, new String[]{".*"});

        Class<?>[] classes = repository.getAnnotatedClasses(Entity.class);

        // Any existing registration of these classes is removed before they are parsed again, so a
        // repeated startup re-registers them.
        EntityRepository.getInstance().removeEntityClass(classes);
        EntityRepository.getInstance().parseEntities(classes);

        QueryRepository.getInstance().parseEntities(classes);

        // 加载sql模板规则
        for (File path : files) {
            // Mapping files are chosen per class path entry by a prefix filter on "orm" and parsed
            // with the same class loader used for the scan.
            List<File> mappingFiles = FileUtils.listFiles(path, FileFilterUtils.prefixFileFilter(new String[]{"orm"}));
            QueryRepository.getInstance().parseMappingFiles(classLoader, mappingFiles);
        }
    }

    @Override
    public void stop() {
        logger.info("Stop persistence container.");

        QueryRepository.getInstance().clearGeneratedNamedSQLTemplate();

        // Factories are cleared but not closed, so they stay registered and their cleaner
        // executors keep running.
        for (CacheFactory cf : CacheFactory.getCacheFactories()
                .values()) {
            cf.clear();
        }
    }

    @Override
    public int index() {
        return 0;
    }
}
