/*
 * HTTP endpoint over the ZooKeeper lock tree under the zk root path joined to "dlock". The action
 * is the path text after pathPrefix. An empty action or "list" walks the tree with collectLocks
 * and returns one entry per lock key. "release" deletes every lock node directly under the given
 * key and records an operation log. Any other action returns code -1. Each request looks up the
 * ZooKeeper url and client afresh. Errors are logged and become code -1 with the message, and the
 * response is always written as JSON.
 */
package kd.bos.eye.api.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.GovZKFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;

/**
 * 分布式锁监控：/eye/dlock/list 列出持有及等待中的锁，/eye/dlock/release?key=xxx 强制释放
 */
public class DLockApiHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(DLockApiHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Child names that contain this marker count as lock contenders. Any other child is treated as
     * a further level of the key path.
     */
    private static final String LOCK_FLAG = "-lock-";

    /**
     * Request path part that comes before the action. For example, prefix "/eye/dlock" with path
     * "/eye/dlock/release" gives action "release".
     */
    private final String pathPrefix;

    public DLockApiHandler(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        String path = exchange.getRequestURI().getPath();
        int pos = path.indexOf(pathPrefix);
        // Uses the first occurrence of the prefix. A path without the prefix yields "" and so
        // lists locks.
        String action = pos < 0 ? "" : path.substring(pos + pathPrefix.length());
        // Strips only one leading slash, so "//list" still has a slash left and is reported as
        // unsupported.
        action = action.startsWith("/") ? action.substring(1) : action;
        try {
            String url = GovZKFactory.getZKUrl();
            CuratorFramework client = ZKFactory.getZKClient(url);
            // The root path is concatenated with "dlock" with no separator added.
            String root = ZKFactory.getZkRootPath(url) + "dlock";
            if ("".equals(action) || "list".equals(action)) {
                List<Map<String, Object>> locks = new ArrayList<>();
                // When no lock was ever created the root is absent, and the reply is an empty list
                // rather than an error.
                if (client.checkExists().forPath(root) != null) {
                    collectLocks(client, root, root, locks);
                }
                response.setData(locks);
            } else if ("release".equals(action)) {
                String key = ExchangeVueUtils.parseParameters(exchange).get("key");
                if (StringUtils.isEmpty(key)) {
                    response.setCode(-1);
                    response.setMsg(LangRes.get("DLockApiHandler_1", "锁的key不能为空"));
                } else {
                    // The key maps to the same node with or without a leading slash, so "a/b" and
                    // "/a/b" both become root + "/a/b".
                    String lockPath = root + (key.startsWith("/") ? key : "/" + key);
                    int released = 0;
                    if (client.checkExists().forPath(lockPath) != null) {
                        // Deletes only direct children carrying the marker, holder and waiters
                        // alike. Nested keys below stay untouched, and released stays 0 when the
                        // key node is missing.
                        for (String child : client.getChildren().forPath(lockPath)) {
                            if (child.contains(LOCK_FLAG)) {
                                // Curator's guaranteed mode keeps retrying the delete in the
                                // background if the connection drops before it completes.
                                client.delete().guaranteed().forPath(lockPath + "/" + child);
                                released++;
                            }
                        }
                    }
                    Map<String, Object> data = new HashMap<>(2);
                    data.put("released", released);
                    response.setData(data);
                    // Logged for every non-empty key, even when nothing was released.
                    OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DLockApiHandler_0", "分布式锁"),
                            LangRes.get("DLockApiHandler_2", "强制释放锁:") + key);
                }
            } else {
                response.setCode(-1);
                response.setMsg("unsupported action: " + action);
            }
        } catch (Exception e) {
            LOGGER.error("dlock " + action + " error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 锁节点(InterProcessMutex)形如 key/_c_xxx-lock-0000000001，序号最小者为持有者，其余为等待者
     */
    private void collectLocks(CuratorFramework client, String root, String path, List<Map<String, Object>> locks) throws Exception {
        // Depth-first recursion. A node's own entry is added after those of the nested keys found
        // below it.
        List<String> lockNodes = new ArrayList<>();
        for (String child : client.getChildren().forPath(path)) {
            if (child.contains(LOCK_FLAG)) {
                lockNodes.add(child);
            } else {
                collectLocks(client, root, path + "/" + child, locks);
            }
        }
        if (lockNodes.isEmpty()) {
            return;
        }
        // Orders by the suffix from the last marker and ignores the varying prefix. The
        // zero-padded sequence compares lexically in numeric order, so "-lock-0000000002" sorts
        // before "-lock-0000000010".
        lockNodes.sort((a, b) -> a.substring(a.lastIndexOf(LOCK_FLAG)).compareTo(b.substring(b.lastIndexOf(LOCK_FLAG))));
        // Stat is null if the holder node disappeared between the listing and this lookup. Lock
        // time and session are then null.
        Stat stat = client.checkExists().forPath(path + "/" + lockNodes.get(0));
        Map<String, Object> lock = new HashMap<>(4);
        // Key relative to the dlock root, starting with '/', for example "/a/b".
        lock.put("key", path.substring(root.length()));
        lock.put("lockTime", stat == null ? null : stat.getCtime());
        lock.put("sessionId", stat == null ? null : Long.toHexString(stat.getEphemeralOwner()));
        // Every contender except the holder is counted as waiting.
        lock.put("waiting", lockNodes.size() - 1);
        locks.add(lock);
    }
}
