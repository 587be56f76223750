/*
 * Binds flat request parameter maps onto a new bean, an array or list of beans, or a map, where
 * each key is an OGNL property path such as "user.address.city" or "users[2].name". Each public
 * entry point builds the target, and evaluate then places it in an OGNL context under the prefix.
 * For each key that starts with the prefix plus "." or "[" and passes the path check, evaluate
 * converts the value to the property's declared type and sets it with the expression "#key". Null
 * properties along a path are filled in by CreateObjectNullHandler, which sizes lists and arrays
 * from the highest index found in the request keys. The handler reads the key being set and the
 * request map from entries that evaluate stores in the shared context.
 */
package com.ixvavia.platform.component.mvc.utils;

import com.ixvavia.platform.component.common.spi.typeconverter.TypeConverter;
import com.ixvavia.platform.component.common.spi.typeconverter.TypeConverterFactory;
import com.ixvavia.platform.component.common.utils.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ognl.NullHandler;
import ognl.Ognl;
import ognl.OgnlRuntime;

import org.apache.commons.lang.StringUtils;

/**
 * Binds request parameter maps to beans, arrays, lists and maps through OGNL expressions.
 */
public class OgnlUtils {

	/**
	 * Context key for the request key being set, so the null handler can work out which collection
	 * path it is filling.
	 */
	private static final String CURRENT_EXPRESSION = "_current_expression_";

	/**
	 * Context key for the whole request map, which the null handler scans to count indexed keys.
	 */
	private static final String CURRENT_MAP = "_current_map_";

	/**
	 * Full match only: identifier segments joined by dots, each with optional numeric indexes,
	 * such as "order.items[0].name"; operators, quotes or spaces make a key fail and be skipped.
	 */
	private static final Pattern PROPERTY_PATH_PATTERN = Pattern
			.compile("[\\p{javaJavaIdentifierPart}]+(\\[\\d+\\])*(\\.[\\p{javaJavaIdentifierPart}]+(\\[\\d+\\])*)*");

	/**
	 * Any segment named "class", in any letter case, makes the key fail even when its shape is
	 * valid.
	 */
	private static final Pattern CLASS_PROPERTY_PATTERN = Pattern.compile(
			"(^|\\.)class(\\.|\\[|$)", Pattern.CASE_INSENSITIVE);

	private static boolean isPropertyPath(String name) {
		return PROPERTY_PATH_PATTERN.matcher(name).matches()
				&& !CLASS_PROPERTY_PATTERN.matcher(name).find();
	}

	/**
	 * Returns the highest n among keys containing path followed by "[n]", or -1 if there are none,
	 * so callers add one to get a length. Brackets in path are escaped so "a[0].b" is matched
	 * literally. With keys "u[0].name" and "u[3].name" and path "u", the result is 3.
	 */
	private static int getArrayLength(Map<String, Object> context, String path) {
		path = path.replace("[", "\\[");
		path = path.replace("]", "\\]");

		int size = -1;
		Iterator<String> it = context.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			int value = parseMatchedIndexNumber(path + "\\[(\\d+)\\]", key);
			if (value > size) {
				size = value;
			}
		}
		return size;
	}

	/**
	 * The match may occur anywhere in the text and ignores case; group 1 is the captured index
	 * digits.
	 */
	private static int parseMatchedIndexNumber(String regex, String text) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		int result = -1;
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		}
		return result;
	}

	public static boolean isBasicType(Class type) {
		if (ClassUtils.isPrimitiveClass(type)
				|| ClassUtils.isPrimitiveWrapperClass(type)
				|| String.class.isAssignableFrom(type)
				|| Date.class.isAssignableFrom(type)
				|| Number.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Supplies the string used to build placeholder elements: "" for String, "0" for Number
	 * subclasses, and null for everything else, including primitive classes, Boolean and Date.
	 */
	private static String getDefaultValue(Class type) {
		if (String.class.isAssignableFrom(type)) {
			return "";
		} else if (Number.class.isAssignableFrom(type)) {
			return "0";
		}
		return null;
	}

	public static Map<Object, Object> toMap(Map<String, Object> requestMap,
			String prefix) throws Exception {
		Map<Object, Object> result = new HashMap<Object, Object>();
		evaluate(requestMap, prefix, result);
		return result;
	}

	/**
	 * Returns null rather than an empty list when toBeans finds no matching keys.
	 */
	public static List toList(Map<String, Object> requestMap, Class type,
			String prefix) throws Exception {
		Object[] objs = toBeans(requestMap, type, prefix);
		List result = null;
		if (objs != null) {
			result = new ArrayList(objs.length);
			result.addAll(Arrays.asList(objs));
		}
		return result;
	}

	public static <T> T[] toBeans(Map<String, Object> requestMap, Class<T> type,
			String prefix) throws Exception {
		// Indexed keys are counted first; "items[0].name" and "items[2].name" give maxIndex 2 and
		// so an array of three new instances.
		int maxIndex = OgnlUtils.getArrayLength(requestMap, prefix);

		if (maxIndex != -1) {
			@SuppressWarnings("unchecked")
			T[] arr = (T[]) Array.newInstance(type, maxIndex + 1);
			for (int i = 0; i < maxIndex + 1; i++) {
				Array.set(arr, i, ClassUtils.newInstance(type, new Object[0]));
			}
			evaluate(requestMap, prefix, arr);
			return arr;
		} else {
			// No indexed keys: spread plain or multi-valued parameters into prefix[i] keys
			Map<String, Object> arrayMap = new HashMap<String, Object>();
			// For example, "items.name" holding {"a","b"} becomes "items[0].name" and
			// "items[1].name", and "items" holding "x" becomes "items[0]". The part after the
			// prefix is kept, including its leading dot.
			for (Map.Entry<String, Object> entry : requestMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (key.startsWith(prefix) && value != null) {
					if (value instanceof Object[]) {
						Object[] objs = (Object[]) value;
						for (int i = 0; i < objs.length; i++) {
							String newKey = key.indexOf(".") != -1 ? prefix
									+ "[" + i + "]"
									+ key.substring(prefix.length()) : prefix
									+ "[" + i + "]";
							arrayMap.put(newKey, objs[i]);
						}
					} else {
						String newKey = key.indexOf(".") != -1 ? prefix + "[0]"
								+ key.substring(prefix.length()) : prefix
								+ "[0]";
						arrayMap.put(newKey, value);
					}
				}
			}

			// Counts again over the rewritten keys, because the original map had no indexes to
			// count.
			int length = OgnlUtils.getArrayLength(arrayMap, prefix);
			if (length != -1) {
				@SuppressWarnings("unchecked")
				T[] arr = (T[]) Array.newInstance(type, length + 1);
				for (int i = 0; i < length + 1; i++) {
					Array.set(arr, i, ClassUtils.newInstance(type, new Object[0]));
				}
				evaluate(arrayMap, prefix, arr);
				return arr;
			}
		}
		// Reached only when neither the original keys nor the rewritten keys produced an index.
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T toBean(Map<String, Object> requestMap, Class<T> type,
			String prefix) throws Exception {
		T obj = (T) ClassUtils.newInstance(type, new Object[0]);
		evaluate(requestMap, prefix, obj);
		return obj;
	}

	private static void evaluate(Map<String, Object> requestMap, String prefix,
			Object obj) throws Exception {
		// OgnlRuntime keeps this registration process-wide, so it applies to every later OGNL
		// evaluation on Object targets, not just this call.
		OgnlRuntime.setNullHandler(Object.class, new CreateObjectNullHandler());
		Map<String, Object> context = new HashMap<String, Object>();
		// The target is bound as the OGNL variable named by the prefix, so "#prefix..." resolves
		// to it while the throwaway root object is ignored.
		context.put(prefix, obj);
		context.put(CURRENT_MAP, requestMap);
		for (Map.Entry<String, Object> entry : requestMap.entrySet()) {
			if ((entry.getKey().startsWith(prefix + ".")
					|| entry.getKey().startsWith(prefix + "["))
					&& isPropertyPath(entry.getKey())) {
				// This is set before setValue because the null handler runs inside setValue and
				// needs to know which key is being bound.
				context.put(CURRENT_EXPRESSION, entry.getKey());
				// The text after the first dot is used for the type lookup, so "user.address.city"
				// yields "address.city". When no descriptor is found, the raw value goes to OGNL
				// unconverted.
				String propertyName = StringUtils.substringAfter(entry.getKey(),
						".");
				Object value = entry.getValue();
				PropertyDescriptor pd = getBeanPropertyDescriptor(
						obj.getClass(), propertyName);
				if (pd != null) {
					Class propertyClass = pd.getPropertyType();
					value = processTypeConvertIfNecessary(propertyClass, value);
				}
				Ognl.setValue("#" + entry.getKey(), context, new Object(),
						value);
			}
		}
	}

	/**
	 * The converter is chosen by the target property type; if none is registered, the value passes
	 * through unchanged.
	 */
	private static Object processTypeConvertIfNecessary(Class propertyClass,
			Object value) {
		TypeConverter typeConverter = TypeConverterFactory
				.getTypeConverter(propertyClass);
		if (typeConverter != null) {
			value = typeConverter.encoder(propertyClass, value);
		}
		return value;
	}

	/**
	 * Walks a dotted path one segment at a time through declared property types, so "address.city"
	 * on a bean resolves to the "city" descriptor of the address type. A missing segment returns
	 * null, and so does an indexed segment such as "items[0]", since it matches no property name.
	 */
	@SuppressWarnings("unchecked")
	private static PropertyDescriptor getBeanPropertyDescriptor(Class clazz,
			String expression) throws Exception {
		Map<String, PropertyDescriptor> propertyDescriptors = OgnlRuntime
				.getPropertyDescriptors(clazz);
		if (expression.indexOf(".") != -1) {
			String childPropertyName = StringUtils.substringBefore(expression,
					".");
			PropertyDescriptor childPropertyDescriptor = propertyDescriptors
					.get(childPropertyName);
			if (childPropertyDescriptor != null) {
				String childExpression = StringUtils.substringAfter(expression,
						".");
				return getBeanPropertyDescriptor(childPropertyDescriptor
						.getPropertyType(), childExpression);
			} else {
				return null;
			}
		} else {
			return propertyDescriptors.get(expression);
		}
	}

	/**
	 * OGNL calls this when a property on the path being set is null. It creates a value of the
	 * declared type and stores it on the target so that the rest of the expression can proceed.
	 */
	static class CreateObjectNullHandler implements NullHandler {

		public CreateObjectNullHandler() {

		}

		/**
		 * Null method results are left null; only null properties get a value created.
		 */
		public Object nullMethodResult(Map context, Object target,
				String methodName, Object[] args) {
			return null;
		}

		public Object nullPropertyValue(Map context, Object target,
				Object property) {
			if (target == null || property == null) {
				return null;
			}

			try {
				String propName = property.toString();
				Object realTarget = target;
				Class clazz = null;
				PropertyDescriptor pd = null;

				if (realTarget != null) {
					pd = OgnlRuntime.getPropertyDescriptor(
							realTarget.getClass(), propName);
					if (pd == null) {
						return null;
					}
					clazz = pd.getPropertyType();
				}

				if (clazz == null) {
					return null;
				}

				Object param = createObject(clazz, realTarget, propName,
						context);
				// The new object is written back onto the target before it is returned, so the
				// object graph keeps it after this set completes.
				Ognl.setValue(propName, context, realTarget, param);

				return param;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Turns the current key into the path whose indexed keys give the collection's size, so
		 * "order.items[2].name" with property "items" becomes "order.items". If the pattern does
		 * not match, the whole key is returned unchanged.
		 */
		private String getPath(String currentExpression, String propertyName) {
			String path = currentExpression;

			String regex = "(.*)\\." + propertyName + "\\[\\d+\\]";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(currentExpression);
			if (matcher.find()) {
				path = matcher.group(1) + "." + propertyName;
			}
			return path;
		}

		/**
		 * For a Collection, it returns an ArrayList prefilled with maxIndex+1 placeholders of the
		 * field's first type argument, so an indexed set lands on an existing element. If the
		 * field's type is not generic or there is no indexed key, the list is left empty. Map is
		 * handled only when the declared type is exactly Map. Arrays are sized the same way, and
		 * the result stays null without indexed keys. Any other type is built through
		 * Class.newInstance.
		 */
		private Object createObject(Class clazz, Object target,
				String propertyName, Map context) throws Exception {
			Object result = null;
			Field f = ClassUtils.getField(target.getClass(), propertyName);
			Map<String, Object> requestMap = (Map) context.get(CURRENT_MAP);
			if (Collection.class.isAssignableFrom(clazz)) {
				result = new ArrayList();

				if (f.getGenericType() instanceof ParameterizedType) {
					Class<?> genericType = (Class<?>) ((ParameterizedType) f
							.getGenericType()).getActualTypeArguments()[0];

					String currentExpression = (String) context
							.get(CURRENT_EXPRESSION);
					if (currentExpression != null) {
						String path = getPath(currentExpression, propertyName);
						int maxIndex = OgnlUtils.getArrayLength(requestMap,
								path);

						if (maxIndex != -1) {
							for (int i = 0; i < maxIndex + 1; i++) {
								// Basic element types are built from the default string; other
								// element types are built with an empty argument array.
								if (OgnlUtils.isBasicType(genericType)) {
									String value = OgnlUtils
											.getDefaultValue(genericType);
									((List) result).add(ClassUtils.newInstance2(
											genericType, value));
								} else {
									Object genericObject = ClassUtils
											.newInstance(genericType, new Object[0]);
									((List) result).add(genericObject);
								}
							}
							return result;
						}
					}
				}
			} else if (clazz == Map.class) {
				result = new HashMap();
			} else if (clazz.isArray()) {
				Class componentType = clazz.getComponentType();

				String currentExpression = (String) context
						.get(CURRENT_EXPRESSION);
				String path = getPath(currentExpression, propertyName);
				int maxIndex = OgnlUtils.getArrayLength(requestMap, path);
				if (maxIndex != -1) {
					Object array = Array.newInstance(componentType,
							maxIndex + 1);
					for (int i = 0; i < maxIndex + 1; i++) {
						if (OgnlUtils.isBasicType(componentType)) {
							String value = OgnlUtils
									.getDefaultValue(componentType);
							Array.set(array, i, ClassUtils.newInstance2(
									componentType, value));
						} else {
							Object genericObject = ClassUtils
									.newInstance(componentType, new Object[0]);
							Array.set(array, i, genericObject);
						}
					}
					result = array;
					return result;
				}
			} else {
				result = clazz.newInstance();
			}
			return result;
		}
	}

}
