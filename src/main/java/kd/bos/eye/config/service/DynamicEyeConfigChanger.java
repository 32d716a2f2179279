/*
 * Holds a synchronized set of listeners and hands each key/value update to every listener
 * registered at that moment.
 */
package kd.bos.eye.config.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DynamicEyeConfigChanger implements EyeConfigChanger {

    /**
     * Being a HashSet, it keeps a listener added twice only once, and call order is unspecified.
     */
    protected Set<EyeConfigChangeListener> listeners = Collections.synchronizedSet(new HashSet<EyeConfigChangeListener>());

    public DynamicEyeConfigChanger() {
    }

    public void addListener(EyeConfigChangeListener l) {
        listeners.add(l);
    }

    public void removeListener(EyeConfigChangeListener l) {
        listeners.remove(l);
    }

    public void updateValue(String key, String newVal) {
        // Iterating a synchronizedSet requires holding its lock by hand. A listener that throws
        // stops delivery to those after it.
        synchronized (listeners) {
            for (Iterator<EyeConfigChangeListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                iterator.next().configUpdate(key, newVal);
            }
        }
    }

}
