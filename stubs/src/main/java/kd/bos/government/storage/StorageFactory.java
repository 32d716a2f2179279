// Stand-in for the platform's kd.bos.government.storage.StorageFactory: one Storage per storage type.
package kd.bos.government.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.StorageType;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;

public class StorageFactory {

    private static final Map<StorageType, Storage> STORAGES = new ConcurrentHashMap<>();

    public static Storage getStorage(StorageType type) {
        return STORAGES.computeIfAbsent(type, t -> new ElasticsearchStorage());
    }
}
