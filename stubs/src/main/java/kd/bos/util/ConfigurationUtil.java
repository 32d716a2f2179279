// Stand-in for the platform's kd.bos.util.ConfigurationUtil: settings are Java system properties; observers hear setProperty() made through it.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static String getString(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }

    public static String getString(String key, String def) {
        String v = getString(key);
        return v != null ? v : def;
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = getString(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public static int getInteger(String key, int def) {
        String v = getString(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    /** calls the consumer with the current value now and with each later change */
    public static void observeString(String key, String def, Consumer<Object> consumer) {
        consumer.accept(getString(key, def));
        observeChange(key, (k, v) -> consumer.accept(v == null ? def : v));
    }

    public static void observeBoolean(String key, boolean def, Consumer<Boolean> consumer) {
        consumer.accept(getBoolean(key, def));
        observeChange(key, (k, v) -> consumer.accept(v == null ? def : Boolean.parseBoolean(String.valueOf(v))));
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** sets the property and tells its observers */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener l : LISTENERS.getOrDefault(key, List.of())) {
            l.onChange(key, value);
        }
    }
}
