// Stand-in for the host's configuration: settings of the stand-in host, from system properties over standin.properties.
package kd.bos.standin;

import java.io.InputStream;
import java.util.Properties;

public final class Settings {
    private static final Properties DEFAULTS = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/standin.properties")) {
            if (in != null) {
                DEFAULTS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        return System.getProperty("standin." + key, DEFAULTS.getProperty(key));
    }

    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty("standin." + key);
        } else {
            System.setProperty("standin." + key, value);
        }
    }

    public static long getLong(String key) {
        return Long.parseLong(get(key));
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
