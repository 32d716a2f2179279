// Stand-in for the platform's kd.bos.mservice.sdk.extension.ConcurrentHashSet: a thread-safe set (serialized as a JSON array).
package kd.bos.mservice.sdk.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Set<E> set;

    public ConcurrentHashSet(int initialCapacity) {
        set = ConcurrentHashMap.newKeySet(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
