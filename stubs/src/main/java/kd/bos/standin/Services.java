// Stand-in for the host's service registry: services declared in services.properties ("cloud.app.Service=class").
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
    private static final Properties DECLARED = new Properties();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        try {
            for (java.net.URL url : java.util.Collections.list(Services.class.getClassLoader().getResources("services.properties"))) {
                try (InputStream in = url.openStream()) {
                    DECLARED.load(in);
                }
            }
            // the stand-ins of other apps' services; a second "services.properties" would overwrite the product's in the build
            for (java.net.URL url : java.util.Collections.list(Services.class.getClassLoader().getResources("standin/services.properties"))) {
                try (InputStream in = url.openStream()) {
                    DECLARED.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Services() {
    }

    /** The instance that answers for cloud.app.service, or null when none is declared. */
    public static Object find(String cloud, String app, String service) {
        String cls = DECLARED.getProperty(cloud + "." + app + "." + service);
        if (cls == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(cls, FormView::newInstance);
    }
}
