/*
 * Keeps a data source's published rule value in step with the child nodes under one ZooKeeper
 * path, with one node per rule id holding that rule as JSON. The constructor resolves the region's
 * ZooKeeper address and starts a child cache whose listener rebuilds and republishes the whole
 * value on every event. It then seeds ZooKeeper from database rules when needed and loads a first
 * value. Reads join the cached child payloads, and single-rule writes create, edit or delete one
 * child node, rolling the manager back on failure.
 */
package kd.bos.eye.api.armor.config.dataSource.zk;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.armor.core.log.RecordLog;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathAndBytesable;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZookeeperDataSource<T> extends ArmorDataSource<T> {

    private static final int RETRY_TIMES = 3;
    private static final int SLEEP_TIME = 1000;
    private static final Object lock = new Object();
    private static final Map<String, CuratorFramework> zkClientMap = new HashMap<>();
    /**
     * One worker thread with a one-slot queue that drops the oldest waiting task, so a burst of
     * child events collapses into few reloads; nothing is lost because each reload reads the
     * cache's current state.
     */
    private final ExecutorService pool =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(1), new NamedThreadFactory("armor-zookeeper-ds-update", true),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
    private final String path;
    private final String region;
    private final Function<String, List<RuleVo>> loadDBDataCall;
    private final String serverAddr;
    private PathChildrenCacheListener listener;
    private CuratorFramework zkClient = null;
    private PathChildrenCache pathChildrenCache = null;

    public ZookeeperDataSource(String region, String path, Converter<String, T> parser
            , Function<String, List<RuleVo>> loadDBDataCall) {
        super(parser);
        this.region = region;
        this.serverAddr = EyeZkFactory.getZKUrl(region);
        // The given path is appended to the root path of the resolved address, so every node
        // operation below is scoped under that root.
        this.path = ZKFactory.getZkRootPath(serverAddr) + path;
        this.loadDBDataCall = loadDBDataCall;
        init(serverAddr);
    }

    private void init(String serverAddr) {
        // The listener setup must run first because it assigns zkClient, which DB seeding uses; if
        // it failed, zkClient stays null and seeding fails inside the outer catch, which only
        // logs.
        initZookeeperListener(serverAddr);
        loadInitialConfigFromDB();
        loadInitialConfig();
    }

    private void loadInitialConfigFromDB() {
        DLock dLock = null;
        try {
            // Seeding is skipped when no database is configured or the callback returns null; an
            // empty list still clears and rewrites the path.
            if (DBHelper.dbIsConfigured()) {
                List<RuleVo> ruleVos = loadDBDataCall.apply("initDataFromDB");
                if (ruleVos == null) {
                    return;
                }
                // ZooKeeper is rewritten from the database only when the region's ZooKeeper
                // address changed or the rule path does not exist yet.
                if (EyeZkFactory.isModifyZKUrl(region, serverAddr) || zkClient.checkExists().forPath(path) == null) {
                    try {
                        dLock = DLock.create(path);
                        // A distributed lock keyed by the path lets one instance seed; any other
                        // instance that fails tryLock returns without writing.
                        if (!dLock.tryLock()) {
                            return;
                        }
                        if (zkClient.checkExists().forPath(path) != null) {
                            // The old subtree is removed with its children so that rules absent
                            // from the database do not linger in ZooKeeper.
                            zkClient.delete().deletingChildrenIfNeeded().forPath(path);
                        }
                        for (RuleVo ruleVo : ruleVos) {
                            initRuleToZK(ruleVo);
                        }
                    } catch (Exception ex) {
                        RecordLog.warn("[ZookeeperDataSource] loadInitialConfigFromDB saveConfig exception,path: " + path, ex);
                    } finally {
                        if (dLock != null) {
                            dLock.unlock();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            RecordLog.warn("[ZookeeperDataSource] loadInitialConfigFromDB exception,path: " + path, ex);
        }
    }

    private void initRuleToZK(RuleVo ruleVo) {
        try {
            String value = JSON.toJSONString(ruleVo);
            String childrenPath = path + '/' + ruleVo.getId();
            // 如果当前路径不存在才创建
            Stat exists = zkClient.checkExists().forPath(childrenPath);
            // Create when absent and overwrite otherwise, so seeding the same rule twice gives one
            // node with the latest JSON; a failure is logged and the caller's loop goes on to the
            // next rule.
            if (exists == null) {
                zkClient.create()
                        .creatingParentContainersIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
            } else {
                zkClient.setData().forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            RecordLog.error("FlowHandler saveRuleToDataSource error", ex);
        }
    }

    /**
     * Get the initial configuration loaded.
     */
    private void loadInitialConfig() {
        try {
            T newValue = loadConfig();
            // A null result is still published after the warning, replacing any earlier value.
            if (newValue == null) {
                RecordLog.warn("[ZookeeperDataSource] WARN: initial config is null, you may have to check your data source");
            }
            getProperty().updateValue(newValue);
        } catch (Exception ex) {
            RecordLog.warn("[ZookeeperDataSource] Error when loading initial config", ex);
        }
    }

    private void initZookeeperListener(final String serverAddr) {
        try {
            this.listener = new PathChildrenCacheListener() {
                @Override
                public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent pathChildrenCacheEvent) throws Exception {
                    // Every event type triggers a full reload from the cache rather than applying
                    // the single changed node.
                    T newValue = loadConfig();
                    getProperty().updateValue(newValue);
                }
            };

            zkClient = ZKFactory.getZKClient(serverAddr);
            // The true flag caches node data, which readSource needs from getData.
            pathChildrenCache = new PathChildrenCache(zkClient, path, true);
            // Callbacks run on the single-thread pool instead of Curator's event thread.
            pathChildrenCache.getListenable().addListener(listener, pool);
            // Curator fills the cache asynchronously after start, so the first load may see no
            // children and later add events republish the value.
            pathChildrenCache.start();
        } catch (Exception e) {
            RecordLog.warn("[ZookeeperDataSource] Error occurred when initializing Zookeeper data source", e);
        }
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String readSource() throws Exception {
        if (zkClient == null) {
            throw new IllegalStateException(
                    "Zookeeper has not been initialized or error occurred");
        }
        // Example: children holding {"id":"a"} and {"id":"b"} yield the string [{"id":"a"},
        // {"id":"b"}], which is a JSON array; with no children the result is null.
        List<ChildData> childDataList = pathChildrenCache.getCurrentData();
        if (null != childDataList && childDataList.size() > 0) {
            List<String> list = new ArrayList<>(childDataList.size());
            for (ChildData childData : childDataList) {
                list.add(new String(childData.getData()));
            }
            return list.toString();
        }
        return null;
    }

    public void close() throws Exception {
        if (pathChildrenCache != null) {
            // The listener is detached before the cache closes so no further reload is queued, and
            // shutdown lets an already queued reload finish.
            pathChildrenCache.getListenable().removeListener(listener);
            pathChildrenCache.close();
        }
        if (zkClient != null) {
            zkClient.close();
        }
        // close pool
        pool.shutdown();
    }

    protected CuratorFramework getZkClient() {
        return this.zkClient;
    }

    @Override
    public void updateRule(RuleVo ruleVo) {
        // The rule reaches ZooKeeper only when the writable source manager accepts it; a failed
        // node write undoes that acceptance through rollBack.
        if (ArmorWritableSourceManager.write(ruleVo)) {
            String id = ruleVo.getId();
            int updateType = ruleVo.getRequestType();
            String jsonValue = JSON.toJSONString(ruleVo);
            saveZK(updateType, id, jsonValue);
        }
    }

    @Override
    public void updateRuleLs(List<RuleVo> ruleVo) throws Exception {
    }

    private void saveZK(int updateType, String id, String value) {
        String childrenPath = path + '/' + id;
        try {
            // Request type 3 deletes, 0 creates and 2 edits; create fails if the node exists,
            // while delete and setData fail if it is missing.
            switch (updateType) {
                case 3: // 删除
                    zkClient.delete().forPath(childrenPath);
                    break;
                case 0: // 新增
                    zkClient.create()
                            .creatingParentContainersIfNeeded()
                            .withMode(CreateMode.PERSISTENT)
                            .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                            .forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                case 2: // 编辑
                    zkClient.setData().forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    // Any other type, such as 1, throws here and is caught below, so it is rolled
                    // back and reported like a ZooKeeper failure.
                    throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // The manager's record for this id is undone before the failure is rethrown as a
            // KDException to the caller of updateRule.
            ArmorWritableSourceManager.rollBack(id);
            RecordLog.error("[ZookeeperDataSource] Error when saveZK", e);
            throw new KDException("bos-exception", e);
        }
    }
}
