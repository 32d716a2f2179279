// Stand-in for the platform's kd.bos.util.ConfigurationChangeListener: called when a setting changes.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
