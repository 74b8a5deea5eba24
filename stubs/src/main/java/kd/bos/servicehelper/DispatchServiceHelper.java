// Stand-in of the host platform: calls a registered service by reflection. Each app registers its
// services in bizservice/<cloud>.<app>.properties on the classpath (lines Service=fully.qualified.Class).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> instances = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = registered(cloudId + "." + appId, serviceName);
        Object service = instances.computeIfAbsent(className, DispatchServiceHelper::newInstance);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("no method " + methodName + " with " + params.length + " arguments in " + className);
    }

    private static String registered(String app, String serviceName) {
        Properties p = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("bizservice/" + app + ".properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (p.getProperty(serviceName) == null) {
            throw new RuntimeException("service not registered: " + app + "." + serviceName);
        }
        return p.getProperty(serviceName).trim();
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
