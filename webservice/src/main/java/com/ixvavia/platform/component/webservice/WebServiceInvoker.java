/*
 * Publishes @WebService interfaces as XFire services and answers every call to them itself.
 * registry builds a service from a WebServiceMeta, routes it to this invoker and adds it to the
 * shared XFire registry unless its name is taken. On each call, invoke takes the implementations
 * that ClassRepository records for the interface, keeps the one with the lowest @Priority and
 * calls the method on a fresh instance by reflection. Services from a module carry its name, and
 * the static modules map, filled on module load, supplies that module's class loader.
 */
package com.ixvavia.platform.component.webservice;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.module.Module;
import com.ixvavia.platform.component.common.module.ModuleEvent;
import com.ixvavia.platform.component.common.module.ModuleEventHandler;
import com.ixvavia.platform.component.common.module.ModuleLoadedEvent;
import com.ixvavia.platform.component.common.module.ModuleUnloadedEvent;
import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.common.spi.AnnotationInstanceLoader;
import com.ixvavia.platform.component.common.spi.DefaultAnnotationInstanceLoader;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.webservice.annotation.Priority;
import com.ixvavia.platform.component.webservice.handler.AuthenticationHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.annotations.AnnotationException;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.jaxws.JAXWSServiceFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.invoker.Invoker;
import org.codehaus.xfire.transport.TransportManager;
import org.codehaus.xfire.util.NamespaceHelper;
import org.codehaus.xfire.wsdl.ResourceWSDL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServiceInvoker implements Invoker, ModuleEventHandler {

	private static Logger logger = LoggerFactory
			.getLogger(WebServiceInvoker.class);

	/**
	 * One XFire instance shared by all invokers: its registry holds every published service and
	 * its transport manager backs the factory below.
	 */
	public static final XFireFactory xFireFactory = XFireFactory.newInstance();

	/**
	 * Service property that holds the meta's module name; fetchImplementationClass reads it to
	 * choose a class loader.
	 */
	private static final String KEY_MODULE_NAME = "_module_name";

	/**
	 * Static, so every invoker sees the same modules; keyed by module name, added on load and
	 * removed on unload.
	 */
	private static Map<String, Module> modules = new ConcurrentHashMap<String, Module>();

	class WebServiceFactory extends JAXWSServiceFactory {

		public WebServiceFactory(TransportManager transportManager) {
			super(transportManager);
		}

		/**
		 * Fills blank names with defaults before building the service. For a class OrderService
		 * with no names in its meta, the service name is OrderService, NamespaceHelper derives the
		 * namespace from the class name, and the port type becomes OrderServicePortType. A port
		 * name is set only when one is given.
		 */
		org.codehaus.xfire.service.Service create(WebServiceMeta meta) {
			Map<String, Object> properties = new HashMap<String, Object>();
			Class serviceClass = meta.getServiceClass();
			String serviceName = meta.getServiceName();

			if (serviceName == null || serviceName.trim().length() == 0) {
				serviceName = serviceClass.getSimpleName();
			}

			String serviceNameSpace = meta.getTargetNamespace();

			if (serviceNameSpace == null
					|| serviceNameSpace.trim().length() == 0) {
				serviceNameSpace = NamespaceHelper.makeNamespaceFromClassName(
						serviceClass.getName(), "http");
			}

			String portType = meta.getName();
			if (portType == null || portType.trim().length() == 0) {
				portType = serviceName + "PortType";
			}
			properties.put("objectServiceFactory.portType", new QName(
					serviceNameSpace, portType));

			String portName = meta.getPortName();
			if (portName != null && portName.length() > 0) {
				properties.put("objectServiceFactory.portName", new QName(
						serviceNameSpace, portName));
			}

			org.codehaus.xfire.service.Service service = create(serviceClass,
					serviceName, serviceNameSpace, properties);
			// Every service built here gets the server-side AuthenticationHandler on its
			// in-handler chain.
			service.addInHandler(new AuthenticationHandler());

			String wsdl = meta.getWsdlLocation();
			if (wsdl != null && wsdl.length() > 0) {
				try {
					service.setWSDLWriter(new ResourceWSDL(wsdl));
				} catch (IOException e) {
					throw new AnnotationException(
							"Couldn't load wsdl from " + wsdl, e);
				}
			}
			return service;
		}

		@Override
		public org.codehaus.xfire.service.Service create(Class clazz,
				QName name, URL wsdl, Map properties) {
			if (properties == null)
				properties = new HashMap();

			// Allows the JAX-WS annotations to be read from an interface. A null map is replaced
			// first so the flag can always be set.
			properties.put("annotations.allow.interface", Boolean.TRUE);
			return super.create(clazz, name, wsdl, properties);
		}
	}

	private WebServiceFactory factory = new WebServiceFactory(
			xFireFactory.getXFire().getTransportManager());

	public void registry(WebServiceMeta meta) {
		Service service = factory.create(meta);
		service.setInvoker(this);
		service.setProperty(KEY_MODULE_NAME, meta.getModuleName());
		// A service is skipped with a warning when either its simple name or its QName is already
		// registered, so the first registration of a name wins.
		if (!xFireFactory.getXFire().getServiceRegistry()
				.hasService(service.getSimpleName())
				&& !xFireFactory.getXFire().getServiceRegistry()
						.hasService(service.getName())) {
			xFireFactory.getXFire().getServiceRegistry().register(service);
			logger.info("Web Service with QName " + service.getName()
					+ "  registered successfully!");
		} else {
			logger.warn("Web Service with QName " + service.getName()
					+ " has already beean registered!");

		}
	}

	@Override
	public Object invoke(Method method, Object[] args,
			MessageContext messageContext) throws XFireFault {
		Service service = messageContext.getService();

		Class serviceClass = service.getServiceInfo().getServiceClass();
		try {
			Class implementClass = fetchImplementationClass(service,
					serviceClass);
			if (implementClass == null) {

				logger.error("Can't found service " + serviceClass.getName()
						+ " implementation!");
				throw new WebServiceException("Can't found service "
						+ serviceClass.getName() + " implementation!");
			}

			// An instance is requested on every call; when no default AnnotationInstanceLoader
			// extension is configured, DefaultAnnotationInstanceLoader is used.
			AnnotationInstanceLoader annotationInstanceLoader = ExtensionLoader
					.getExtensionLoader(AnnotationInstanceLoader.class)
					.getDefaultExtension();
			if (annotationInstanceLoader == null) {
				annotationInstanceLoader = new DefaultAnnotationInstanceLoader();
			}
			Object implementation = annotationInstanceLoader.newInstance(implementClass, null);
			return method.invoke(implementation, args);
		} catch (InvocationTargetException e) {
			// An exception thrown by the target method reaches the client as its own fault.
			throw new XFireFault(e.getCause());
		} catch (Exception e) {
			// Any other failure, such as a missing implementation, reaches the client as an XFireFault.
			throw new XFireFault(e);
		}
	}

	private Class fetchImplementationClass(Service service, Class serviceClass) {
		String moduleName = (String) service.getProperty(KEY_MODULE_NAME);
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		// Without a module name, the thread's context class loader is used. With one, the module
		// must still be in modules, where handle puts it on load.
		if (moduleName != null) {
			classLoader = modules.get(moduleName).getClassLoader();
		}
		List<String> implementClasses = ClassRepository.getClassInfo(
				serviceClass.getName()).getImplementClasses();
		Map<String, Class> classByPriority = new HashMap<String, Class>();
		for (String className : implementClasses) {
			// classes without @Priority get the default priority 0
			int priority = 0;
			try {
				Class implementClass = ClassUtils.forName(className,
						classLoader);
				if (implementClass.isAnnotationPresent(Priority.class)) {
					Priority annotation = (Priority) implementClass
							.getAnnotation(Priority.class);
					priority = annotation.value();
				}
				// The key is the priority as text, so two implementations with the same priority
				// collide and the later one in the list replaces the earlier.
				classByPriority.put(String.valueOf(priority), implementClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new WebServiceException("Can't load class " + className);
			}
		}
		if (classByPriority.size() > 0) {
			String[] keys = classByPriority.keySet().toArray(new String[classByPriority.size()]);
			int[] priorities = new int[keys.length];
			for (int i = 0; i < keys.length; i++) {
				priorities[i] = Integer.parseInt(keys[i]);
			}
			// The smallest priority wins. With A at @Priority(5), B unannotated and C at
			// @Priority(-1), the keys 5, 0 and -1 sort to -1, 0, 5, and C is returned. With no
			// implementations null is returned, and invoke reports the service as unimplemented.
			Arrays.sort(priorities);
			return classByPriority.get(String.valueOf(priorities[0]));
		} else {
			return null;
		}
	}

	/**
	 * 如果模块中有WebService时,注册模块中的WebService。
	 * 
	 * @param moduleEvent
	 */
	@Override
	public void handle(ModuleEvent moduleEvent) {
		// ModuleLoadedEvent
		if (moduleEvent instanceof ModuleLoadedEvent) {
			// Each @WebService class in a loaded module is registered under the module's name. The
			// module is recorded so its class loader can resolve implementations later; a module
			// with no such classes is not recorded.
			Module module = moduleEvent.getModule();
			Class[] classes = module.findAnnotatedClasses(WebService.class);
			for (Class clazz : classes) {
				WebServiceMeta meta = new WebServiceMeta(clazz);
				meta.setModuleName(module.getName());
				this.registry(meta);
				modules.put(module.getName(), module);
			}
		} else if (moduleEvent instanceof ModuleUnloadedEvent) {
			// Unloading only forgets the module; its services stay in the XFire registry.
			modules.remove(moduleEvent.getModule().getName());
		}

	}

}
