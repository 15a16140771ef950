// Stand-in for the host's service dispatch: a registry from "cloud.app.Service" to an implementing class.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Registers the object that answers for cloud.app.service. */
    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "." + app + "." + service, impl);
    }

    /**
     * Unlike the host, which dispatches the call to the app's registered service, this stub calls
     * a local object by reflection. It uses the first public method with that name and argument
     * count that accepts the arguments.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "." + app + "." + service);
        if (impl == null) {
            impl = kd.bos.standin.Services.find(cloud, app, service);
        }
        if (impl == null) {
            // a service that every app of the cloud offers is declared with "*" as its app
            impl = kd.bos.standin.Services.find(cloud, "*", service);
        }
        if (impl == null) {
            throw new IllegalStateException("no service " + cloud + "." + app + "." + service);
        }
        return (T) call(impl, method, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String app, String service, String method, Object... args) {
        return invokeBizService("bos", app, service, method, args);
    }

    static Object call(Object impl, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == a.length) {
                try {
                    return m.invoke(impl, a);
                } catch (IllegalArgumentException e) {
                    // another overload may fit
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " with " + a.length + " arguments on " + impl.getClass().getName());
    }
}
