// Stand-in for the platform's kd.bos.db.DB: runs SQL over JDBC on the database of a route for the account of the current
// thread (RequestContextInfo). URL from the setting db.<route>.url.<accountId>, else db.<route>.url; KSQL's "select top N"
// becomes "limit N" (as in the monitor DB's Statement); a running statement can be cancelled through CancelTaskManager.
// Ids come from kd.bos.id.ID.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.government.metadata.Statement;
import kd.bos.id.ID;
import kd.bos.ksql.shell.timeout.CancelTaskManager;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String url = getUrl(route);
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement(Statement.rewrite(sql))) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            CancelTaskManager.get().addCancelTask(ps);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } finally {
                CancelTaskManager.get().removeCancelTask(ps);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " (route " + route.getRouteKey() + ")", e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        String url = getUrl(route);
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            CancelTaskManager.get().addCancelTask(ps);
            try {
                return ps.executeUpdate();
            } finally {
                CancelTaskManager.get().removeCancelTask(ps);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " (route " + route.getRouteKey() + ")", e);
        }
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }

    public static String genStringId(String tableName) {
        return String.valueOf(ID.genLongId());
    }

    private static String getUrl(DBRoute route) {
        RequestContextInfo rc = RequestContextInfo.current();
        String url = rc == null ? null : System.getProperty("db." + route.getRouteKey() + ".url." + rc.getAccountId());
        if (url == null) {
            url = System.getProperty("db." + route.getRouteKey() + ".url");
        }
        if (url == null) {
            throw new IllegalStateException("no database for route " + route.getRouteKey()
                    + (rc == null ? "" : " of account " + rc.getAccountId()));
        }
        return url;
    }
}
