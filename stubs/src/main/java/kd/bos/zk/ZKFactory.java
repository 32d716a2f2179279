// Stand-in for the platform's kd.bos.zk.ZKFactory: one started Curator client per ZooKeeper address ("[zookeeper://]host:port[,host:port][/root][?...]"); the path part is the root path, given with a trailing "/" (callers append relative paths).
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        String address = strip(url);
        int slash = address.indexOf('/');
        String connect = slash < 0 ? address : address.substring(0, slash);
        return CLIENTS.computeIfAbsent(connect, c -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(c, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }

    public static String getZkRootPath(String url) {
        String address = strip(url);
        int slash = address.indexOf('/');
        String root = slash < 0 ? "/" : address.substring(slash);
        return root.endsWith("/") ? root : root + "/";
    }

    private static String strip(String url) {
        String s = url.trim();
        if (s.startsWith("zookeeper://")) {
            s = s.substring("zookeeper://".length());
        }
        int q = s.indexOf('?');
        return q < 0 ? s : s.substring(0, q);
    }
}
