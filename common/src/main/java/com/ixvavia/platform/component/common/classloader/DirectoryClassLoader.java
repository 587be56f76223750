/*
 * Class loader that loads classes from given directories and the jar files placed directly inside
 * them, ahead of its parent. The constructor reads every class file's bytes into a name-keyed map
 * once, before any class is loaded. loadClass defines a class from these bytes when its name is in
 * the map and otherwise delegates to the parent; names starting with "java." always use the
 * standard parent-first path.
 */
package com.ixvavia.platform.component.common.classloader;

import com.ixvavia.platform.component.common.utils.FileFilterUtils;
import com.ixvavia.platform.component.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 按全类名称加载目录及其Jar中类的类加载器
 * @ClassName: DirectoryClassLoader.java
 */
public class DirectoryClassLoader extends URLClassLoader {
	
	/**
	 * Maps a fully qualified class name to its bytes; it is filled by parseClasses and only read
	 * afterwards.
	 */
	protected Map<String, byte[]> classes = new Hashtable<String, byte[]>();
	
	public DirectoryClassLoader(ClassLoader parent,URL ... urls) {
		super(urls, parent);
        // Scanning runs during construction, so the map is complete before the first loadClass
        // call.
        parseClasses();
	}
	
    private void parseClasses() {
        URL[] urls = this.getURLs();
        for(URL url : urls){
            File path = FileUtils.toFile(url);
            List<URL> pathURLs = new ArrayList<URL>();
            pathURLs.add(url);
            try{
                if(path.isDirectory()){
                    // Only jar files directly inside the directory are added, not subdirectories;
                    // the directory itself is scanned too, as it stays first in the list.
                    File[] jarFiles = path.listFiles(FileFilterUtils.and(FileFilterUtils.notDirectoryFileFilter(),FileFilterUtils.suffixFileFilter(".jar")));
                    try{
                    	for(File jarFile:jarFiles){
                    		URL jarURL = jarFile.toURI().toURL();
                    		pathURLs.add(jarURL);
                    	}
                    }catch(Exception e){
                        throw new RuntimeException(e);
                    }
                }
                for(URL pathUrl:pathURLs){
                	Map<String,byte[]> result = FileUtils.scanClasses(pathUrl, ".*");
                    if(result !=null &&result.size() > 0){
                        // Entries with a name already present overwrite it, so a later jar or URL
                        // wins over an earlier one.
                        classes.putAll(result); 
                    }
                }
            }catch (IOException e) {
                // An IOException skips the rest of this URL's paths, but the remaining URLs are
                // still scanned.
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException { 
        // Classes whose names start with "java." go through the standard delegation rather than
        // the local bytes.
        if (name.startsWith("java.")) {
            return super.loadClass(name,resolve);
        }
        // Returns an already defined class, so the same bytes are not defined twice by this
        // loader.
        Class c = findLoadedClass(name);
        if (c == null) {
            byte[] classData = classes.get(name);
            if (classData ==  null) {
            	// Names without local bytes are loaded by the parent, so local classes take
            	// precedence over the parent's.
            	c = getParent().loadClass(name);
            }else{
                c = defineClass(name, classData, 0, classData.length);
            }
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }
}
