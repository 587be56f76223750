/*
 * Builds a module directory on disk, with a properties file under conf and a copy of Circle's
 * class file under classes. It then checks what Module.start does: it creates a ModuleClassLoader
 * that defines its own Circle and finds resources and annotated classes, creates usr and lib, and
 * fires one ModuleLoadedEvent. Another test starts a module under an ordinary context loader. A
 * third test races four threads loading one class through a DirectoryClassLoader and requires that
 * they all get the same Class.
 */
package com.ixvavia.platform.component.common.module;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.common.classloader.DirectoryClassLoader;
import com.ixvavia.platform.component.common.repository.Circle;
import com.ixvavia.platform.component.common.repository.Marker;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ModuleTest {

	/**
	 * EVENTS is static and outlives a single test, so the test clears it before starting a module.
	 */
	public static class RecordingHandler implements ModuleEventHandler {
		static final List<ModuleEvent> EVENTS = new ArrayList<ModuleEvent>();

		public void handle(ModuleEvent event) {
			EVENTS.add(event);
		}
	}

	private File moduleDir() throws Exception {
		// Deleting first removes the leftovers of an earlier run, so every test starts from the
		// same layout.
		File dir = new File("target/module-test/demo");
		FileUtils.deleteDirectory(dir);
		FileUtils.writeStringToFile(new File(dir, "conf/demo.properties"), "k=v", "UTF-8");
		// Turns the class name into its resource path, e.g.
		// com/ixvavia/platform/component/common/repository/Circle.class, so that the module has
		// its own copy of the class file to define.
		String classFile = Circle.class.getName().replace('.', '/') + ".class";
		FileUtils.copyURLToFile(getClass().getClassLoader().getResource(classFile), new File(dir, "classes/" + classFile));
		return dir;
	}

	@Test
	public void startBuildsLoaderAndFiresLoadedEvent() throws Exception {
		File dir = moduleDir();
		Thread thread = Thread.currentThread();
		// The previous context loader is kept and restored in finally; otherwise the change would
		// affect later tests on this thread.
		ClassLoader old = thread.getContextClassLoader();
		// as the framework's class loader repository
		thread.setContextClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
		try {
			RecordingHandler.EVENTS.clear();
			Module module = new Module(dir);
			module.start();

			assertTrue(module.isStarted());
			assertEquals("demo", module.getName());
			URLClassLoader loader = module.getClassLoader();
			assertSame(module, ((ModuleClassLoader) loader).getModule());
			assertTrue(new File(dir, "usr").isDirectory() && new File(dir, "lib").isDirectory());
			// demo.properties sits under conf, so the module loader must search conf for
			// resources.
			assertNotNull(loader.getResource("demo.properties"));
			Class<?> moduleCircle = loader.loadClass(Circle.class.getName());
			// A Class distinct from the test's own Circle shows that the module loader defined the
			// copy itself instead of returning the parent's class.
			assertNotSame(Circle.class, moduleCircle);
			assertArrayEquals(new Class[] { moduleCircle }, module.findAnnotatedClasses(Marker.class));

			// Exactly one event is expected from one start: the loaded event.
			assertEquals(1, RecordingHandler.EVENTS.size());
			assertTrue(RecordingHandler.EVENTS.get(0) instanceof ModuleLoadedEvent);
			assertSame(module, RecordingHandler.EVENTS.get(0).getModule());
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	@Test
	public void startsUnderAContextLoaderThatIsNoUrlClassLoader() throws Exception {
		// The context loader is left as it is; start must still yield a ModuleClassLoader.
		Module module = new Module(moduleDir());
		module.start();
		assertTrue(module.getClassLoader() instanceof ModuleClassLoader);
	}

	@Test
	public void threadsLoadingOneScannedClassGetOneClass() throws Exception {
		URL classes = new File(moduleDir(), "classes").toURI().toURL();
		// Twenty rounds, each with a fresh loader, give a race in loadClass many chances to show;
		// a single round could pass by luck.
		for (int round = 0; round < 20; round++) {
			final DirectoryClassLoader loader = new DirectoryClassLoader(getClass().getClassLoader(), classes);
			// The barrier releases all four threads together so that their loadClass calls
			// overlap.
			final CyclicBarrier barrier = new CyclicBarrier(4);
			List<Future<Class<?>>> loads = new ArrayList<Future<Class<?>>>();
			ExecutorService pool = Executors.newFixedThreadPool(4);
			for (int i = 0; i < 4; i++) {
				loads.add(pool.submit(new Callable<Class<?>>() {
					public Class<?> call() throws Exception {
						barrier.await();
						return loader.loadClass(Circle.class.getName());
					}
				}));
			}
			for (Future<Class<?>> load : loads) {
				// Every future must yield the very same Class; a race in the loader would surface
				// as an exception from get or as a distinct Class.
				assertSame(loads.get(0).get(), load.get());
			}
			// shutdown lets the pool's threads end once their tasks are done.
			pool.shutdown();
		}
	}
}
