// Stand-in for the platform's kd.bos.framework.zoowhisper.ZooEventifyCenter: key/value nodes under a ZooKeeper path (the address is named by a setting) and watches on them (Curator).
package kd.bos.framework.zoowhisper;

import java.nio.charset.StandardCharsets;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.zookeeper.CreateMode;

public class ZooEventifyCenter {

    private static final String NULL_VALUE = "#nullstring#";

    public void addWatch(String urlKey, String path, ZooEventifyListener listener) {
        String url = SystemProperties.getWithEnv(urlKey);
        String parent = nodePath(url, path, null);
        CuratorCache cache = CuratorCache.build(ZKFactory.getZKClient(url), parent);
        cache.listenable().addListener(CuratorCacheListener.builder().forAll((type, oldData, data) -> {
            String nodePath = data != null ? data.getPath() : oldData.getPath();
            if (nodePath.length() <= parent.length()) {
                return;
            }
            byte[] bytes = data == null ? null : data.getData();
            listener.onEvent(nodePath.substring(parent.length() + 1),
                    bytes == null ? NULL_VALUE : new String(bytes, StandardCharsets.UTF_8));
        }).build());
        cache.start();
    }

    public void setNodeWithPersistent(String urlKey, String path, String key, String value) {
        String url = SystemProperties.getWithEnv(urlKey);
        String nodePath = nodePath(url, path, key);
        CuratorFramework client = ZKFactory.getZKClient(url);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            if (client.checkExists().forPath(nodePath) == null) {
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(nodePath, bytes);
            } else {
                client.setData().forPath(nodePath, bytes);
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    public String getNodeValue(String urlKey, String path, String key) {
        String url = SystemProperties.getWithEnv(urlKey);
        String nodePath = nodePath(url, path, key);
        CuratorFramework client = ZKFactory.getZKClient(url);
        try {
            if (client.checkExists().forPath(nodePath) == null) {
                return null;
            }
            return new String(client.getData().forPath(nodePath), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    public void deleteNode(String urlKey, String path, String key) {
        String url = SystemProperties.getWithEnv(urlKey);
        try {
            ZKFactory.getZKClient(url).delete().quietly().forPath(nodePath(url, path, key));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    /** <root of url>/path[/key] */
    private static String nodePath(String url, String path, String key) {
        String root = ZKFactory.getZkRootPath(url);
        String p = root.substring(0, root.length() - 1) + (path.startsWith("/") ? path : "/" + path);
        return key == null ? p : p + "/" + key;
    }
}
