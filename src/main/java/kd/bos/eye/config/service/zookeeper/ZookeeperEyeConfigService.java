/*
 * Keeps a set of monitoring configuration entries in ZooKeeper under one root path and passes
 * every child change to the registered config listeners. The constructor resolves the ZooKeeper
 * address for a region and registers the change listener. It then starts a CuratorCache on the
 * root path; the cache's events run on a private two-thread pool and arrive at the listeners as
 * key/value updates. After the cache starts, database entries are copied into ZooKeeper once,
 * under a distributed lock, when the address changed or the root node is missing. saveConfig
 * writes single entries, and close releases the cache, client and pool.
 */
package kd.bos.eye.config.service.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.armor.core.log.RecordLog;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.config.service.AbstractEyeConfigService;
import kd.bos.eye.config.service.DbExecuteService;
import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZookeeperEyeConfigService extends AbstractEyeConfigService {
    /**
     * Two fixed threads run the cache listener callbacks. Up to 10000 events can queue, and when
     * the queue is full the oldest queued event is dropped to make room for the new one.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(2, 2,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(10000),
            new NamedThreadFactory("monitor-zookeeper-config-update", true),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private static final Log log = LogFactory.getLog(ZookeeperEyeConfigService.class);
    private final String region;
    /**
     * Root path of the config entries: the ZooKeeper root path of the server plus the path passed
     * in. Keys are paths relative to it.
     */
    private final String zkPath;
    private final String serverAddr;
    private final DbExecuteService loadDBDataCall;
    private CuratorCacheListener listener;
    private CuratorFramework zkClient = null;
    private CuratorCache nodeCache= null;

    public ZookeeperEyeConfigService(String region, String path, DbExecuteService loadDBDataCall, EyeConfigChangeListener eyeConfigChangeListener) {
        this.region = region;
        this.serverAddr = EyeZkFactory.getZKUrl(region);
        this.zkPath = ZKFactory.getZkRootPath(this.serverAddr) + path;
        this.loadDBDataCall = loadDBDataCall;
        // The listener is added before init so that updates the cache emits when it starts are
        // already delivered.
        getEyeConfigChanger().addListener(eyeConfigChangeListener);
        init();

    }

    private void init() {
        // Must run first because it assigns zkClient, which the database import below reads.
        initZookeeperListener();
        // 兼容老的配置库中的配置，只在启动时进行一次数据加载
        loadInitialConfigFromDB();
    }

    private void loadInitialConfigFromDB() {
        DLock dLock = null;
        try {
            // 兼容老的配置库中的配置，只在启动时进行一次数据加载
            if (DBHelper.dbIsConfigured()) {
                Map<String, String> dbDataMap = loadDBDataCall.queryData("initDataFromDB");
                // 如果zk地址有变更或zk中没有数据，则从db中获取配置
                if (dbDataMap != null && (EyeZkFactory.isModifyZKUrl(region, serverAddr) || zkClient.checkExists().forPath(zkPath) == null)) {
                    // 数据导入之前使用分布式锁，保证多个机器只导入一次数据--启动时并发操作过多，这里直接删除掉所有数据进行重新导入
                    try {
                        // The lock is keyed on the root path. A node that fails tryLock returns at
                        // once and leaves the import to the lock holder.
                        dLock = DLock.create(zkPath);
                        if (!dLock.tryLock()) {
                            return;
                        }
                        // The whole subtree is deleted before the import, so ZooKeeper ends up
                        // holding exactly the database entries. An exception midway is logged and
                        // leaves only the entries saved so far.
                        if (zkClient.checkExists().forPath(zkPath) != null){
                            zkClient.delete().deletingChildrenIfNeeded().forPath(zkPath);
                        }
                        for (Map.Entry<String, String> entry : dbDataMap.entrySet()) {
                            saveConfig(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception e) {
                        log.warn("[ZookeeperEyeConfigService] loadInitialConfigFromDB saveConfig exception,path: " + this.zkClient, e);
                    } finally {
                        if (dLock != null) {
                            dLock.unlock();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[ZookeeperEyeConfigService] loadInitialConfigFromDB exception,path: " + this.zkClient, e);
        }
    }

    private void initZookeeperListener() {
        try {
           // 创建监听器
            this.listener =CuratorCacheListener.builder().forPathChildrenCache(zkPath, zkClient, (client, event) -> {
                try {
                    if (event.getData() != null) {
                        // 存在则更新
                        String changePath = event.getData().getPath();
                        // The key is the changed path minus the root path and its slash: root
                        // /r/eye and path /r/eye/a/b give a/b. An event for the root node itself
                        // makes substring throw, and the catch below logs it.
                        getEyeConfigChanger().updateValue(changePath.substring((zkPath).length() + 1), new String(event.getData().getData(), StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    RecordLog.warn("[ZookeeperEyeConfigService] loadConfig exception", e);
                }
            }).build();
            zkClient = ZKFactory.getZKClient(serverAddr);
            // 使用CuratorCache来监听指定路径的所有节点
             nodeCache = CuratorCache.build(zkClient, zkPath);

            // Callbacks are dispatched to pool rather than run on the thread that delivers cache
            // events.
            nodeCache.listenable().addListener(listener, pool);
            nodeCache.start();
        } catch (Exception e) {
            // Failures are only logged, so the service can be left without a client or cache;
            // close checks both for null.
            log.warn("[ZookeeperEyeConfigService] Error occurred when initializing Zookeeper data source", e);
        }
    }


    @Override
    public void close() {
        // 移除监听器
        if (nodeCache != null) {
            nodeCache.listenable().removeListener(listener);
            nodeCache.close();
        }
        // 关闭连接
        if (zkClient != null) {
            zkClient.close();
        }
        // 关闭线程池
        pool.shutdown();
    }

    @Override
    public String getPath() {
        return zkPath;
    }

    @Override
    public void saveConfig(String childrenPath, String value) {
        if (childrenPath == null) {
            throw new IllegalArgumentException("The childrenPath not allowed to be null");
        }
        // A missing leading slash is added, so "a/b" and "/a/b" both map to zkPath + "/a/b".
        if (!childrenPath.startsWith("/")) {
            childrenPath = "/" + childrenPath;
        }

        String fullPath = zkPath + childrenPath;
        try {
            // Checks first, then creates or updates. If another process creates the node between
            // these calls, the create fails and is rethrown as KDException like any other
            // ZooKeeper error. A null value fails the same way.
            Stat exists = zkClient.checkExists().forPath(fullPath);
            if (exists == null){
                // Missing parents are created as container nodes, and the leaf as a persistent
                // node holding the value's UTF-8 bytes.
                zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(fullPath, value.getBytes(StandardCharsets.UTF_8));
            }else {
                zkClient.setData().forPath(fullPath, value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.warn(e);
            throw new KDException(BosErrorCode.bOS, new Object[]{e});
        }
    }


}
