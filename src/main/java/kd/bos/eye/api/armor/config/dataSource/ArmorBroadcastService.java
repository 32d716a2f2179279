/*
 * Reloads one rule type when a change broadcast arrives. The last path segment names the type,
 * e.g. .../armor/flow gives flow, and that type's data source is re-read and pushed into its
 * property.
 */
package kd.bos.eye.api.armor.config.dataSource;

/**
 * 接收其它节点的规则变更广播（DbDataSource 发出）：本节点重新从库中加载该路径的规则
 */
public class ArmorBroadcastService {

    public static void receiveConfigChange(String path, Object a, Object b) throws Exception {
        reload(ArmorWritableSourceManager.getDataSource(path.substring(path.lastIndexOf('/') + 1)));
    }

    /**
     * The generic helper captures the wildcard type so the loaded value can be passed back to the
     * same source's property.
     */
    private static <T> void reload(ArmorDataSource<T> dataSource) throws Exception {
        dataSource.getProperty().updateValue(dataSource.loadConfig());
    }
}
