// Stand-in for the platform's kd.bos.util.SystemProperties: system property, else environment variable.
package kd.bos.util;

public class SystemProperties {

    public static String getProperty(String key, String def) {
        return System.getProperty(key, def);
    }

    public static String getWithEnv(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }
}
