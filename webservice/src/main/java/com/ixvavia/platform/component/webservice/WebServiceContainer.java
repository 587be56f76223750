/*
 * At startup, scans the classes visible to the thread's context class loader for @WebService and
 * registers each one with a single new WebServiceInvoker, which publishes them in XFire's shared
 * registry. Stopping only logs, and registered services stay in place.
 */
package com.ixvavia.platform.component.webservice;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.common.repository.AnnotationRepository;

import java.net.URLClassLoader;

import javax.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate
public class WebServiceContainer implements Container {
	private Logger logger = LoggerFactory.getLogger(WebServiceContainer.class);

	@Override
	public void startup() {
		logger.info("Startup webservice container....");
		// The cast requires the context class loader to be a URLClassLoader; any other loader
		// makes startup fail with ClassCastException.
		URLClassLoader classLoader = (URLClassLoader) Thread.currentThread()
				.getContextClassLoader();
		AnnotationRepository repository = new AnnotationRepository(classLoader);
		repository.scanAnnotation(".*");
		Class[] classes = repository.getAnnotatedClasses(WebService.class);
		WebServiceInvoker invoker = new WebServiceInvoker();
		for (Class clazz : classes) {
			WebServiceMeta meta = new WebServiceMeta(clazz);
			invoker.registry(meta);
		}
		logger.info("WebService container startup finished!");
	}

	@Override
	public void stop() {
		logger.info("Stop webservice container.");

	}

	@Override
	public int index() {
		return 0;
	}
}
