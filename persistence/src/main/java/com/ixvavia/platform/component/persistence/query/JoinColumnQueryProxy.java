/*
 * Builds lazy-loading cglib subclasses of entity classes: a getter backed by a field annotated
 * with @JoinColumn fills that field through a follow-up query whenever the field is read while
 * null. The generated class is cached per entity class name and shared by every
 * JoinColumnQueryProxy. Each instance it creates gets its own interceptor, bound to the query and
 * row values held by the proxy that created it.
 */
package com.ixvavia.platform.component.persistence.query;

import com.ixvavia.platform.component.common.utils.ClassUtils;
import com.ixvavia.platform.component.persistence.mapping.EntityFactory;
import com.ixvavia.platform.component.persistence.mapping.EntityRepository;
import com.ixvavia.platform.component.persistence.mapping.JoinColumnMetadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.JoinColumn;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.lang.StringUtils;

public class JoinColumnQueryProxy {
	/**
	 * Source query whose entity manager, SQL template and connection every follow-up query reuses.
	 */
	private SQLQuery query;
	/**
	 * Values bound by name as parameters of every follow-up query.
	 */
	private Map<String, Object> resultsetMap;

	public JoinColumnQueryProxy(SQLQuery sqlQuery, Map<String, Object> resultsetMap) {
		this.query = sqlQuery;
		this.resultsetMap = resultsetMap;
	}

	/**
	 * Static, so the cache is shared by all proxies; it is keyed by class name, so two classes
	 * with the same name from different class loaders share one entry.
	 */
	private static Map<String, Class> proxyClasses = new ConcurrentHashMap<String, Class>();

	public <T> T createProxy(Class<T> clazz) {
		Class proxyClass = proxyClasses.get(clazz.getName());
		Enhancer enhancer;
		if (proxyClass == null) {
			enhancer = new Enhancer();
			enhancer.setSuperclass(clazz);
			enhancer.setUseCache(true);
			enhancer.setCallbackTypes(new Class[] { MethodInterceptorImpl.class, NoOp.class });
			enhancer.setCallbackFilter(new CallbackFilter() {
				public int accept(Method method) {

					// Index 0 selects the interceptor for names starting with get, and index 1
					// selects NoOp for all others; this matches the order of both the callback
					// types and the callbacks registered below.
					return method.getName().startsWith("get") ? 0 : 1;
				}
			});

			proxyClass = enhancer.createClass();
			proxyClasses.put(clazz.getName(), proxyClass);
		}
		// Callbacks are registered for the current thread just before instantiation, so the new
		// instance picks up an interceptor tied to this proxy's query and row values.
		Enhancer.registerCallbacks(proxyClass, new Callback[] { new MethodInterceptorImpl(), NoOp.INSTANCE });
		try {
			return (T) proxyClass.newInstance();
		} catch (Exception e) {
			// If instantiation fails, the stack trace is printed and null is returned instead of
			// throwing.
			e.printStackTrace();
			return null;
		} finally {
			Enhancer.registerStaticCallbacks(proxyClass, null);
		}
	}

	class MethodInterceptorImpl implements MethodInterceptor {
		public MethodInterceptorImpl() {

		}

		public Object intercept(Object object, Method method, Object[] args, MethodProxy proxy) throws Throwable {
			if (method.getName().startsWith("get")) {
				// getCustomer maps to the field customer. The load runs before the real getter, so
				// the getter returns the fetched value. If the load leaves the field null, the
				// next call queries again.
				String fieldName = StringUtils.uncapitalise(method.getName().substring(3));
				Field f = ClassUtils.getField(object.getClass(), fieldName);
				if (f != null && f.isAnnotationPresent(JoinColumn.class)) {
					Object value = ClassUtils.getFieldValue(object, fieldName);
					if (value == null) {
						JoinColumn joinColumn = f.getAnnotation(JoinColumn.class);
						loadEntityJoinColumn(joinColumn.name(), object);
					}
				}
			}
			return proxy.invokeSuper(object, args);
		}

		public <T> T loadEntityJoinColumn(String columnName, T entityObject) throws SQLException {
			Map<String, Object> mappedColumnResultMap = new HashMap<String, Object>();
			JoinColumnMetadata joinColumnMetadata = (JoinColumnMetadata) EntityRepository.getInstance()
					.getColumnMetadata(entityObject.getClass(), columnName);
			if (joinColumnMetadata != null) {
				QueryExt mappedColumnQuery = new SQLQuery(query.getEntityManager(),
						query.getSQLTemplate().createJoinColumnQueryNamedSQLTemplate(joinColumnMetadata),
						query.getConnection());
				// Every captured row value is offered as a named parameter to the join-column
				// query.
				for (Map.Entry<String, Object> entry : resultsetMap.entrySet()) {
					mappedColumnQuery.setParameter(entry.getKey(), entry.getValue());
				}
				// A to-many column stores the result list, otherwise the single result, under the
				// column metadata's name before EntityFactory copies it onto the entity.
				if (joinColumnMetadata.isToMany()) {
					mappedColumnResultMap.put(joinColumnMetadata.getName(), mappedColumnQuery.getResultList());
				} else {
					mappedColumnResultMap.put(joinColumnMetadata.getName(), mappedColumnQuery.getSingleResult());
				}
				EntityFactory.appendJoinColumnValue(entityObject, mappedColumnResultMap);
				return entityObject;
			} else {
				return entityObject;
			}
		}
	}
}
