/*
 * Models a dynamic module rooted at one directory, holding a layered class loader and a list of
 * event handlers. The constructor adds one ModuleEventHandler per extension name that
 * ExtensionLoader reports. start records the directory's byte size, builds the loader and fires a
 * ModuleLoadedEvent. Later calls to checkNecessaryUpdate compare that size and, on any change,
 * rebuild the loader and fire a ModuleReloadEvent. Modules sort by ascending priority.
 */
package com.ixvavia.platform.component.common.module;

import com.ixvavia.platform.component.common.classloader.DirectoryClassLoader;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * 动态模块
 */
public class Module implements Comparable<Module> {

    /**
     * 模块名称
     */
    private String name;

    /**
     * 模块描述
     */
    private String description;

    /**
     * 模块优先级
     */
    private int priority;

    /**
     * 上次大小
     */
    private long lastSize;

    /**
     * 是否已启动
     */
    private boolean started;

    /**
     * 模块目录
     */
    protected File moduleDir;

    /**
     * 模块类加载器
     */
    protected URLClassLoader classLoader;

    /**
     * 事件监听器
     */
    private List<ModuleEventHandler> moduleListeners = new ArrayList<ModuleEventHandler>();

    /**
     * A null directory leaves the name null; handlers are gathered once here, and nothing else in
     * this class changes the list.
     */
    public Module(File moduleDir) {
        this.moduleDir = moduleDir;
        this.started = false;
        if (moduleDir != null) {
            this.name = moduleDir.getName();
        }
        Set<String> supportedListeners = ExtensionLoader.getExtensionLoader(ModuleEventHandler.class)
                .getSupportedExtensions();
        for (String key : supportedListeners) {
            moduleListeners.add(ExtensionLoader.getExtensionLoader(ModuleEventHandler.class).getExtension(key));
        }
    }

    public boolean isStarted() {
        return started;
    }

    public URLClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public File getModuleDir() {
        return moduleDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Creates any missing classes, usr, lib and conf subdirectories and returns them in that
     * order; a failure is printed and rethrown as ModuleLoadException.
     */
    public File[] getClasspathDirs() {
        List<File> classpaths = new ArrayList<File>();

        File systemPath = new File(moduleDir, "classes");
        File userPath = new File(moduleDir, "usr");
        File libPath = new File(moduleDir, "lib");
        File configPath = new File(moduleDir, "conf");

        try {
            if (!userPath.exists()) FileUtils.forceMkdir(userPath);
            if (!systemPath.exists()) FileUtils.forceMkdir(systemPath);
            if (!libPath.exists()) FileUtils.forceMkdir(libPath);
            if (!configPath.exists()) FileUtils.forceMkdir(configPath);

            classpaths.add(systemPath);
            classpaths.add(userPath);
            classpaths.add(libPath);
            classpaths.add(configPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ModuleLoadException("Create module classpath directory error!", e);
        }

        return classpaths.toArray(new File[classpaths.size()]);
    }

    /**
     * Builds a three-level chain: a lib-and-conf loader whose parent is the thread context loader,
     * a classes loader whose parent is that one, and a ModuleClassLoader for usr whose parent is
     * the classes loader and which points back to this module.
     */
    protected URLClassLoader newModuleClassLoader() {
        File systemPath = new File(moduleDir, "classes");
        File userPath = new File(moduleDir, "usr");
        File libPath = new File(moduleDir, "lib");
        File confPath = new File(moduleDir, "conf");

        try {
            if (!userPath.exists()) FileUtils.forceMkdir(userPath);
            if (!systemPath.exists()) FileUtils.forceMkdir(systemPath);
            if (!libPath.exists()) FileUtils.forceMkdir(libPath);
            if (!confPath.exists()) FileUtils.forceMkdir(confPath);

            URLClassLoader libDirClassLoader = new DirectoryClassLoader(
                    Thread.currentThread().getContextClassLoader(), libPath.toURI().toURL(),
                    confPath.toURI().toURL());
            URLClassLoader sysDirClassLoader = new DirectoryClassLoader(libDirClassLoader, systemPath.toURI().toURL());
            return new ModuleClassLoader(this, sysDirClassLoader, new URL[]{userPath.toURI().toURL()});
        } catch (Exception e) {
            // Any failure, such as a failed mkdir, falls back to the thread context class loader
            // instead of throwing.
            e.printStackTrace();
            return (URLClassLoader) Thread.currentThread().getContextClassLoader();
        }
    }

    /**
     * 模块目录大小变化时重建类加载器并触发重载事件
     */
    public synchronized void checkNecessaryUpdate() {
        if (moduleDir == null) return;
        // The size sums file bytes recursively, so any change in total size, up or down, triggers
        // a reload. Example: with lastSize 0 before start, a 1200-byte directory makes the first
        // check rebuild; once 1200 is recorded, adding a 300-byte jar gives 1500 and reloads
        // again, while an edit that keeps 1200 does not.
        long size = FileUtils.sizeOfDirectory(moduleDir);
        if (size != lastSize) {
            lastSize = size;
            classLoader = newModuleClassLoader();
            fireModuleEvent(new ModuleReloadEvent(this));
        }
    }


    public Class[] findAnnotatedClasses(Class annotationClass) {
        // Uses the current loader, which stays null until start or setClassLoader, and scans all
        // four classpath directories, creating any that are missing.
        AnnotationRepository annotationRepository = new AnnotationRepository(this.getClassLoader());
        annotationRepository.scanAnnotation(this.getClasspathDirs());
        return annotationRepository.getAnnotatedClasses(annotationClass);
    }

    /**
     * 启动模块
     */
    public void start() throws Exception {
        if (moduleDir != null) {
            // The size is recorded before the loader is built so the next checkNecessaryUpdate
            // reloads only on later changes.
            lastSize = FileUtils.sizeOfDirectory(moduleDir);
            if (name == null) {
                name = moduleDir.getName();
            }
        }
        classLoader = newModuleClassLoader();

        // Set before the event so handlers already see isStarted as true.
        started = true;

        fireModuleEvent(new ModuleLoadedEvent(this));
    }

    /**
     * 触发模块事件
     */
    public synchronized void fireModuleEvent(ModuleEvent moduleEvent) {
        if (moduleListeners != null) {
            // Handlers run synchronously in list order while holding this module's lock, the same
            // lock checkNecessaryUpdate uses; an exception from one handler skips the rest and
            // reaches the caller.
            for (ModuleEventHandler listener : moduleListeners) {
                listener.handle(moduleEvent);
            }
        }
    }

    @Override
    public int compareTo(Module o) {

        int thisVal = this.getPriority();
        int anotherVal = o.getPriority();
        // Comparing instead of subtracting avoids int overflow; priorities 1 and 5 give -1, so
        // lower priorities sort first.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));

    }

    @Override
    public String toString() {
        return "Module: " + getName();
    }
}
