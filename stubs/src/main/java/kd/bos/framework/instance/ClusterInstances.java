// Stand-in for the platform's kd.bos.framework.instance.ClusterInstances: the node registry. Each node is an ephemeral
// ZooKeeper node <zkRoot>/runtime/monitor/nodes/<instanceId> holding the node's JSON (Curator, gov.zk.url);
// without gov.zk.url only this process's own registration is known.
package kd.bos.framework.instance;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import kd.bos.government.GovZKFactory;
import kd.bos.zk.ZKFactory;

public class ClusterInstances {

    private static final String NODES_PATH = "/runtime/monitor/nodes";
    private static final Map<String, String> localNodes = new ConcurrentHashMap<>();
    /** this process's registration, held for the life of the process */
    private static PersistentNode zkNode;

    /** registers this process's node (kept while the process lives, re-created after a lost ZooKeeper session) */
    public static synchronized void register(String instanceId, String nodeJson) throws Exception {
        localNodes.put(instanceId, nodeJson);
        String zkUrl = GovZKFactory.getZKUrl();
        if (zkUrl == null || zkUrl.isEmpty()) {
            return;
        }
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        PersistentNode node = new PersistentNode(client, CreateMode.EPHEMERAL, false,
                nodesPath(zkUrl) + "/" + instanceId, nodeJson.getBytes(StandardCharsets.UTF_8));
        node.start();
        node.waitForInitialCreate(10, TimeUnit.SECONDS);
        zkNode = node;
    }

    /** instanceId -> node JSON of every registered node */
    public static Map<String, String> getAllOriginNodesString() throws Exception {
        String zkUrl = GovZKFactory.getZKUrl();
        if (zkUrl == null || zkUrl.isEmpty()) {
            return new LinkedHashMap<>(localNodes);
        }
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        String path = nodesPath(zkUrl);
        Map<String, String> nodes = new LinkedHashMap<>();
        try {
            for (String child : client.getChildren().forPath(path)) {
                try {
                    nodes.put(child, new String(client.getData().forPath(path + "/" + child), StandardCharsets.UTF_8));
                } catch (KeeperException.NoNodeException gone) {
                    // the node left meanwhile
                }
            }
        } catch (KeeperException.NoNodeException none) {
            // nobody registered yet
        }
        return nodes;
    }

    private static String nodesPath(String zkUrl) {
        String root = ZKFactory.getZkRootPath(zkUrl);
        return (root.endsWith("/") ? root.substring(0, root.length() - 1) : root) + NODES_PATH;
    }
}
