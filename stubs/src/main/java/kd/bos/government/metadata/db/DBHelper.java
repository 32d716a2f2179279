// Stand-in for the platform's kd.bos.government.metadata.db.DBHelper: the monitor DB config read back from the ZooKeeper node "dbConfig" (where DbConfigManager.saveConfig writes it), and its JDBC connections.
package kd.bos.government.metadata.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

public class DBHelper {

    private static volatile DBConfig dbConfig;
    private static volatile Deque<Connection> idle = new ConcurrentLinkedDeque<>();
    // the pool a connection in use came from: it goes back only if the config has not changed since
    private static final ThreadLocal<Deque<Connection>> ORIGIN = new ThreadLocal<>();

    public static boolean dbIsConfigured() {
        return Boolean.getBoolean("isDBConfigured");
    }

    /** ZooKeeper path (under the root of gov.zk.url) of this cluster's monitor DB config */
    public static String getRootPath() {
        return "/" + Instance.getClusterName() + "/monitor/metadata";
    }

    /** the saved config with its password decoded, null when none is saved */
    public static DBConfig getDbConfig() {
        DBConfig config = dbConfig;
        if (config == null) {
            String json = ZooEventifyCenterFactory.getMessageCenter().getNodeValue("gov.zk.url", getRootPath(), "dbConfig");
            if (json == null) {
                return null;
            }
            try {
                config = JSONUtils.cast(json, DBConfig.class, true);
            } catch (IOException e) {
                throw new KDException(BosErrorCode.bOS, e);
            }
            config.setPassword(Encrypters.decode(config.getPassword()));
            dbConfig = config;
        }
        return config;
    }

    public static void clearCache() {
        dbConfig = null;
        Deque<Connection> old = idle;
        idle = new ConcurrentLinkedDeque<>();
        for (Connection c; (c = old.poll()) != null; ) {
            close(c);
        }
    }

    public static Connection getDBConnection(DBConfig config) throws SQLException {
        return DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
    }

    public static Connection borrowConnection() throws SQLException {
        Deque<Connection> pool = idle;
        ORIGIN.set(pool);
        for (Connection c; (c = pool.poll()) != null; ) {
            if (c.isValid(2)) {
                return c;
            }
            close(c);
        }
        DBConfig config = getDbConfig();
        if (config == null) {
            throw new SQLException("The monitor DB is not configured");
        }
        return getDBConnection(config);
    }

    /** back to the pool when it worked and the config is unchanged, else closed */
    public static void returnConnection(Connection c, boolean ok) {
        Deque<Connection> pool = ORIGIN.get();
        ORIGIN.remove();
        if (ok && pool == idle && pool.size() < 8) {
            pool.push(c);
        } else {
            close(c);
        }
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already broken
        }
    }
}
