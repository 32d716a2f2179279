/*
 * Sets up and persists the monitor's own database settings, kept in a ZooKeeper-backed node named
 * dbConfig under DBHelper's root path. initDbConfig registers a watch on that node first, then
 * initialises the monitor tables from the current config unless the isDBConfigured property is
 * "false". saveConfig writes the node, reports it, clears the DB cache and marks the property
 * "true". It then seeds the admin role and user, health indicator configs and unified configs on a
 * named background task. The watch tests each incoming config by opening a connection; for configs
 * flagged as modified it also inits the tables and does the same seeding.
 */
package kd.bos.eye.api.config.manager;

import java.io.IOException;
import java.sql.Connection;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.dashboard.init.DashboardHelper;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.government.reporter.MCReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 统一管理数据库配置信息
 */
public class DbConfigManager {

    private static final Log log = LogFactory.getLog(DbConfigManager.class);

    /**
     * Failures are only logged as warnings, never thrown, so startup continues without a database.
     */
    public static void initDbConfig() {
        try {
            // Registered before the config is read, so later node changes reach the listener even
            // when no config exists yet.
            initListener();
            DBConfig dbConfig = DBHelper.getDbConfig();
            // A "false" property suppresses table init here; the flag becomes "true" only when
            // initMonitorTable reports success.
            if (dbConfig != null && !"false".equals(System.getProperty("isDBConfigured"))) {
                if (TableInit.initMonitorTable(dbConfig)) {
                    System.setProperty("isDBConfigured", "true");
                }
            }
        } catch (Exception e) {
            log.warn("DbConfigManager init dbInfo error", e);
        }
    }

    private static void initListener() {
        try {
            ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
            messageCenter.addWatch("gov.zk.url", DBHelper.getRootPath(), ((key, value) -> {
                // Other keys, empty values and the "#nullstring#" placeholder are ignored.
                if ("dbConfig".equals(key) && !StringUtils.isEmpty(value) && !"#nullstring#".equals(value)) {
                    try {
                        DBConfig dbConfigInfo = JSONUtils.cast(value, DBConfig.class, true);
                        // The stored password is encoded, so it is decoded before connecting.
                        dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
                        // 判断数据库连接是否可用
                        try (Connection connection = DBHelper.getDBConnection(dbConfigInfo)) {
                            DBHelper.clearCache();
                            System.setProperty("isDBConfigured", "true");
                            // Table init and seeding happen only for configs flagged as modified;
                            // dashboards are re-initialised for any config that connects.
                            if (dbConfigInfo.getIsModify()) {
                                TableInit.initMonitorTable(dbConfigInfo);
                                // 初始化管理员角色和用户数据，开发模式下不初始化
                                String model = System.getProperty("monitor.dev.model");
                                // The "debug" dev model skips creating the admin role and user.
                                if (!"debug".equals(model)) {
                                    RoleDao roleDao = new RoleDao();
                                    UserDao userDao = new UserDao();
                                    roleDao.initAdminRole();
                                    userDao.initAdminUser();
                                    log.info("DbConfigManager 初始化用户表成功....");
                                }
                                HealthIndicatorConfigHelper.initIndicatorConfigs();
                                ConfigDbHelper.initConfigToDb();
                            }
                            DashboardHelper.init();
                            log.info("DbConfigManager Monitor存储库更新成功....");
                        }
                    } catch (Exception e) {
                        log.error("DbConfigManagerListener error, receive value:" + value, e);
                    }
                }
            }));
        } catch (Exception e) {
            log.warn("[DbConfigManager] Error occurred when initZookeeperListener", e);
        }
    }

    public static void saveConfig(final DBConfig dbConfig) throws IOException {
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        messageCenter.setNodeWithPersistent("gov.zk.url", DBHelper.getRootPath(),
                "dbConfig", JSONUtils.toString(dbConfig));
        MCReporter mcReporter = new MCReporter();
        mcReporter.reporter(dbConfig);
        DBHelper.clearCache();
        // 标记数据库已配置
        System.setProperty("isDBConfigured", "true");
        // The seeding runs on a background task, so the caller returns once the node is written
        // and the flag is set.
        ThreadPools.executeOnce("MonitorDbConfigInitThread", () -> {
            // 初始化管理员角色和用户数据，开发模式下不初始化
            String model = System.getProperty("monitor.dev.model");
            if (!"debug".equals(model)) {
                RoleDao roleDao = new RoleDao();
                UserDao userDao = new UserDao();
                roleDao.initAdminRole();
                userDao.initAdminUser();
            }
            HealthIndicatorConfigHelper.initIndicatorConfigs();
            ConfigDbHelper.initConfigToDb();
        });
    }

    /**
     * Only deletes the dbConfig node; nothing here touches local properties.
     */
    public static void updateLocalpropAndDelZK() {
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        messageCenter.deleteNode("gov.zk.url", DBHelper.getRootPath(),
                "dbConfig");

    }

}
