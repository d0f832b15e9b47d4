// Stand-in for the platform's DispatchServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.standin.Metadata;

/**
 * Calls a business service of another application: "cloud/app/service" names the class registered in
 * metadata/services.json; the method is found by name and arguments and called on a new instance.
 */
public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		String key = cloudId + "/" + appId + "/" + serviceName;
		String className = (String) Metadata.registry("metadata/services.json").get(key);
		if (className == null) {
			throw new IllegalStateException("No service registered for " + key + " in metadata/services.json");
		}
		Object[] args = paras == null ? new Object[0] : paras;
		try {
			Class<?> serviceClass = Class.forName(className);
			Method method = findMethod(serviceClass, methodName, args);
			if (method == null) {
				throw new IllegalStateException("Service " + key + " has no method " + methodName + " for these arguments");
			}
			return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot call service " + key + "." + methodName, e);
		}
	}

	private static Method findMethod(Class<?> serviceClass, String methodName, Object[] args) {
		for (Method method : serviceClass.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++) {
				fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
			}
			if (fits) {
				return method;
			}
		}
		return null;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		return Object.class;
	}
}
