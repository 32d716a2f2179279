/*
 * Resolves metric metadata readers and query services as extensions keyed by a storage type, and
 * caches each one per type in static concurrent maps that all instances share. The no-argument
 * variants read the storage type from the "monitor.dashboard.metric.storage.type" configuration
 * value and throw a KDException when it is empty. A nested hook class can register itself for that
 * same key under the dashboard config module. Its beforeSave delegates to the interface default,
 * and its afterSave does nothing.
 */
package kd.bos.eye.api.unifiedmetrics.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.unifiedmetrics.MetricMetaReader;
import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.spi.MetricQueryService;
import kd.bos.util.StringUtils;

public class MetricSpiServiceLoaderImpl implements MetricSpiServiceLoader {
    /**
     * Cache of meta readers keyed by storage type. It is static, so one lookup per type serves
     * every instance; ConcurrentHashMap rejects a null key, so a null storage type fails here.
     */
    private static Map<String, MetricMetaReader> readerMap = new ConcurrentHashMap<>();
    /**
     * Cache of query services keyed by storage type, filled the same way as readerMap.
     */
    private static Map<String, MetricQueryService> queryServiceMap = new ConcurrentHashMap<>();

    @Override
    public MetricMetaReader loadMetaReader() {
        String storageType = getStorageType();
        return loadMetaReader(storageType);
    }

    @Override
    public MetricMetaReader loadMetaReader(String metricStorageType) {
        // computeIfAbsent asks the extension factory only on a cache miss. If the factory returns
        // null, nothing is stored, so the lookup is repeated on the next call.
        MetricMetaReader provider = readerMap.computeIfAbsent(metricStorageType, k -> ExtensionFactory.getExtensionFacotry(MetricMetaReader.class).getExtension(metricStorageType));
        return provider;
    }

    @Override
    public MetricQueryService loadQueryService() {
        return loadQueryService(getStorageType());
    }

    @Override
    public MetricQueryService loadQueryService(String metricStorageType) {
        // Same lazy per-type caching as loadMetaReader, applied to MetricQueryService extensions.
        MetricQueryService service = queryServiceMap.computeIfAbsent(metricStorageType, k -> ExtensionFactory.getExtensionFacotry(MetricQueryService.class).getExtension(metricStorageType));
        return service;
    }

    private static String getStorageType() {
        String storageType = ConfigDbHelper.getValueByKey("monitor.dashboard.metric.storage.type");
        // A null or empty configured value stops the no-argument loaders with an exception instead
        // of passing an empty key to the maps.
        if (StringUtils.isEmpty(storageType)) {
            throw new KDException("The [monitor.dashboard.metric.storage] is not configured.");
        }
        return storageType;
    }

    public static class MetricsStorageConfigHook implements UnifiedConfigHookService {

        public static void registerHook(){
            // Binds this hook to the storage-type key within the dashboard config module, so that
            // saves of that key reach beforeSave and afterSave.
            UnifiedConfigManager.registHookService(ConfigModule.DASHBOARD_CONFIG.getNumber(),"monitor.dashboard.metric.storage.type",new MetricsStorageConfigHook());
        }

        @Override
        public String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
            return UnifiedConfigHookService.super.beforeSave(key, configParam);
        }

        @Override
        public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {

        }
    }
}
