/*
 * Shared helpers for database monitoring. They find this cluster's own database instances from
 * jdbc urls in the system properties, map a type name to its shared executor, and open a JDBC
 * connection to a monitored database. When building drivers and urls, any type that is not
 * PostgreSQL is treated as MySQL/MariaDB. getExecutor instead rejects anything but PostgreSQL or
 * MySQL.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.dbmonitor.service.impl.JdbcSqlExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.util.StringUtils;

public class Utils {

    public static final String POSTGRESQL = "PostgreSQL";
    public static final String MYSQL = "MySQL";

    /**
     * 本集群数据库配置（db.&lt;route&gt;.url[.&lt;accountId&gt;]）中的 jdbc 地址
     */
    private static final Pattern JDBC_URL = Pattern.compile("^jdbc:(\\w+)://([^/?;]+)/?([^?;]*)");

    /**
     * 支持 SQL 快照（进程列表、执行计划、杀 SQL）的数据库类型
     */
    public static List<String> getSupportDbTypes() {
        return Arrays.asList(POSTGRESQL, MYSQL);
    }

    /**
     * 本集群在 address(host:port) 上的数据库实例（带驱动和系统库名），不是本集群的库时为 null
     */
    public static MonitorDB getMonitorIDBInfo(String address) {
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = e.getKey().toString();
            // Only keys that start with "db." and contain ".url" are examined.
            if (!key.startsWith("db.") || !key.contains(".url")) {
                continue;
            }
            Matcher m = JDBC_URL.matcher(e.getValue().toString());
            // The address must equal host:port exactly. The first match in property iteration
            // order wins.
            if (m.find() && m.group(2).equals(address)) {
                // Any sub-protocol other than postgresql is reported as MySQL with the MariaDB
                // driver.
                boolean pg = "postgresql".equals(m.group(1));
                return new MonitorDB(pg ? POSTGRESQL : MYSQL, address, null, null,
                        pg ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver", m.group(3));
            }
        }
        return null;
    }

    /**
     * 按类型取执行器（进程列表、执行计划、杀 SQL 三者同一实现）
     */
    public static Object getExecutor(String dbType) {
        // Matching is case-insensitive, and each type maps to one shared object whatever role the
        // caller casts it to.
        if (POSTGRESQL.equalsIgnoreCase(dbType)) {
            return JdbcSqlExecutor.POSTGRESQL;
        } else if (MYSQL.equalsIgnoreCase(dbType)) {
            return JdbcSqlExecutor.MYSQL;
        }
        throw new KDException("unsupported db type: " + dbType);
    }

    /**
     * 连接被监控库，dbName 为空时连系统库
     */
    public static Connection getConnection(MonitorDB db, String dbName) throws SQLException {
        // An empty or null dbName falls back to the system database. If that is also null, the url
        // ends in "/".
        String name = StringUtils.isEmpty(dbName) ? db.getSysDBName() : dbName;
        // Both timeouts are five seconds, because the PostgreSQL driver reads connectTimeout in
        // seconds and MariaDB reads it in milliseconds.
        String url = POSTGRESQL.equalsIgnoreCase(db.getType())
                ? "jdbc:postgresql://" + db.getAddress() + "/" + (name == null ? "" : name) + "?connectTimeout=5"
                : "jdbc:mariadb://" + db.getAddress() + "/" + (name == null ? "" : name) + "?connectTimeout=5000";
        return DriverManager.getConnection(url, db.getAccount(), db.getPsd());
    }
}
