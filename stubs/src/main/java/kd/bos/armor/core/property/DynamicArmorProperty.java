// Stand-in for the platform's armor property (kd.bos.armor.core.property): a value with listeners; a data source updates it, the rule
// managers listen (a new listener first gets the current value).
package kd.bos.armor.core.property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DynamicArmorProperty<T> {

    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
        if (value != null) {
            listener.accept(value);
        }
    }

    public void updateValue(T newValue) {
        value = newValue;
        for (Consumer<T> listener : listeners) {
            listener.accept(newValue);
        }
    }
}
