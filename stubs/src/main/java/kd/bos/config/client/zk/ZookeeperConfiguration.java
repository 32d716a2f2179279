// Stand-in for the platform's kd.bos.config.client.zk.ZookeeperConfiguration: watches one ZooKeeper node (Curator) and tells listeners its new value.
package kd.bos.config.client.zk;

import java.nio.charset.StandardCharsets;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;

/**
 * Each listener hears every event on the node, and a deletion or a node without data arrives as
 * null text.
 */
public class ZookeeperConfiguration {

    private final CuratorCache cache;
    private final String path;

    public ZookeeperConfiguration(String zkUrl, String path) {
        this.path = path;
        this.cache = CuratorCache.build(ZKFactory.getZKClient(zkUrl), path, CuratorCache.Options.SINGLE_NODE_CACHE);
        this.cache.start();
    }

    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        cache.listenable().addListener(CuratorCacheListener.builder().forAll((type, oldData, data) -> {
            byte[] bytes = data == null ? null : data.getData();
            listener.onChange(path, bytes == null ? null : new String(bytes, StandardCharsets.UTF_8));
        }).build());
    }
}
