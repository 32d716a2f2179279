// Stand-in for the platform's kd.bos.extension.ExtensionFactory: named implementations of an interface.
// Registration: classpath resource META-INF/kd-extensions/<interface FQN>.properties, lines "name=implementation FQN"
// (no-arg ctor, one instance per name); all such resources on the classpath are merged.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties names = new Properties();
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : type.getClassLoader();
        try {
            Enumeration<URL> urls = cl.getResources("META-INF/kd-extensions/" + type.getName() + ".properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    names.load(in);
                }
            }
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, "load extensions of " + type.getName() + " error", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /** the implementation registered under name; null if none is */
    public T getExtension(String name) {
        String className = name == null ? null : names.getProperty(name);
        if (className == null) {
            return null;
        }
        return instances.computeIfAbsent(name, n -> {
            try {
                return type.cast(Class.forName(className.trim(), true, type.getClassLoader()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDException(BosErrorCode.bOS, "create extension " + name + " of " + type.getName() + " error", e);
            }
        });
    }
}
