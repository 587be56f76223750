package com.ixvavia.platform.component.mvc.framework;

import com.ixvavia.platform.component.common.repository.ClassRepository;
import com.ixvavia.platform.component.common.utils.AnnotationUtils;
import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.logger.Logger;
import com.ixvavia.platform.component.logger.LoggerFactory;
import com.ixvavia.platform.component.mvc.exception.FrameworkException;
import com.ixvavia.platform.component.mvc.service.internal.ServiceProxyFactory;
import com.ixvavia.platform.component.rpc.annotation.Reference;
import com.ixvavia.platform.component.rpc.annotation.Version;
import com.ixvavia.platform.component.rpc.client.RpcClient;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceUnit;

import net.sf.cglib.proxy.Enhancer;

public class AnnotationHelper {

	private static Logger logger = LoggerFactory.getLogger(AnnotationHelper.class);
	
	/**
	 * The objects whose references are being injected on this thread, by class. A reference back to
	 * one of them gets that object, so services that reference each other end the recursion.
	 */
	private static ThreadLocal<Map<Class, Object>> injecting = new ThreadLocal<Map<Class, Object>>() {
		protected Map<Class, Object> initialValue() {
			return new HashMap<Class, Object>();
		}
	};
	
	/** One EntityManagerFactory per persistence unit, shared by every injected field. */
	private static Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<String, EntityManagerFactory>();
	
	/**
	 * 创建目标类的实例，并完成@Reference及@PersistenceUnit的依赖注入
	 * 
	 * @param clazz the target class
	 * @return the instance of clazz
	 * @throws Exception other exception
	 */
	public static <T> T newInstance(Class<T> clazz) throws Exception {
		// Requires a no-argument constructor. References are injected before persistence units.
		Object instance = ClassUtils.newInstance(clazz, new Object[]{});
		injectReferenceAnnotation(instance);
		injectPersistenceUnitAnnotation(instance);
		return (T) instance;
	}
	
	/**
	 * The dependency injection process.
	 * 
	 * @param instance
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public static void injectReferenceAnnotation(Object instance) throws Exception {
		Field[] fields = AnnotationUtils.getAnnotatedFields(instance.getClass(),Reference.class);
		for(Field field : fields) {
			Object referenceObject = null;
			
			//this is an implementation class,inject the local service
			if(!field.getType().isInterface()) {
				// A concrete field type always gets the local service, with no version lookup.
				referenceObject = getLocalService(field.getType());
			}
			//this is a interface,inject the remote service or the local implementation
			else {
				// Used only when the field carries no @Reference.
				String version = "1.0.0";
				if (field.isAnnotationPresent(Reference.class)) {
					Reference ref = field.getAnnotation(Reference.class);
					version = ref.version();
				}
				
				try {
					//will throw a exception if can't found in xml config file
					referenceObject = RpcClient.getReference(field.getType(), version);
				} catch (Throwable t) {
					logger.debug("Can't found reference " + field.getType().getName() + "(version:" + version + ") in service-consumer.xml ,use local implementation!");
					
					String typeName = field.getType().getName();
					List<String> classes = ClassRepository.getClassInfo(typeName).getImplementClasses();
					// The loop does not stop at a match. When several implementations carry the
					// same @Version, the last one listed wins.
					for (String className : classes) {
						Class clazz = ClassUtils.forName(className, field.getType().getClassLoader());
						if (clazz.isAnnotationPresent(Version.class)) {
							Version ver = (Version) clazz.getAnnotation(Version.class);
							if (ver.value().equals(version)) {
								logger.info("Get interface " + typeName + " implementation " + className + "(version:" + version + ")");
								referenceObject = getLocalService(clazz);
							}
						}
					}
					
					//Can't find an implementation class with this version, use the first one
					if (referenceObject == null && classes.size() > 0) {
						String className = classes.get(0);
						logger.info("Get interface " + typeName + " default provider " + className);
						Class implClass = ClassUtils.forName(className, field.getType().getClassLoader());
						referenceObject = getLocalService(implClass);
					}
				}
				
				if (referenceObject == null) {
					throw new FrameworkException("Can't found interface " + field.getType().getName() + "(version:"+ version + ") implementation!");
				}
			}
			
			//inject the JPA entity managers of the reference object
			injectPersistenceUnitAnnotation(referenceObject);
			
			field.setAccessible(true);
			field.set(instance, referenceObject);
			
			//Continue to inject the references of the reference object
			Field[] referFields = AnnotationUtils.getAnnotatedFields(referenceObject.getClass(),Reference.class);
			if(referFields.length > 0 && !injecting.get().containsValue(referenceObject)) {
				Class type = Enhancer.isEnhanced(instance.getClass()) ? instance.getClass().getSuperclass() : instance.getClass();
				boolean added = injecting.get().putIfAbsent(type, instance) == null;
				try {
					injectReferenceAnnotation(referenceObject);
				} finally {
					if (added) {
						injecting.get().remove(type);
					}
				}
			}
		}
	}
	
	/**
	 * The object of that class whose references are being injected on this thread, else a new one.
	 */
	private static Object getLocalService(Class clazz) {
		Object injected = injecting.get().get(clazz);
		return injected != null ? injected : ServiceProxyFactory.getService(clazz);
	}
	
	/**
	 * For JPA datasource inject
	 * @param instance
	 * @throws Exception
	 */
	public static void injectPersistenceUnitAnnotation(Object instance) throws Exception {
		Field[] fields = AnnotationUtils.getAnnotatedFields(instance.getClass(), PersistenceUnit.class);
		for(Field field : fields) {
			PersistenceUnit unit = field.getAnnotation(PersistenceUnit.class);
			String unitName = unit.name();
			// An empty unit name selects the persistence unit "default". Each field gets a new
			// EntityManager from the unit's one EntityManagerFactory.
			if("".equals(unitName)) {
				unitName = "default";
			}
			EntityManagerFactory factory = factories.get(unitName);
			if (factory == null) {
				factory = Persistence.createEntityManagerFactory(unitName);
				factories.put(unitName, factory);
			}
			field.setAccessible(true);
			field.set(instance, factory.createEntityManager());
		}
	}
}
