// Stand-in for the platform's kd.bos.government.metadata.Statement: runs DBRequests on the monitor DB over JDBC (H2 or PostgreSQL); "select top N[,M]" becomes LIMIT/OFFSET, booleans are bound as "1"/"0".
package kd.bos.government.metadata;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.Row;

public class Statement {

    private static final Pattern TOP = Pattern.compile("^\\s*select\\s+top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s", Pattern.CASE_INSENSITIVE);

    public List<Result> executeQuery(DBRequest request) {
        DBRequest.SqlRequest q = request.getQueryRequest();
        return run(c -> {
            try (PreparedStatement ps = prepare(c, q); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Result> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        if (v instanceof Clob) {
                            v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
                        }
                        map.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v);
                    }
                    rows.add(new Row(map));
                }
                return rows;
            }
        });
    }

    public int executeInsert(DBRequest request) {
        return update(request.getInsertRequest());
    }

    public int executeUpdate(DBRequest request) {
        return update(request.getUpdateRequest());
    }

    public int executeDelete(DBRequest request) {
        return update(request.getDeleteRequest());
    }

    public int executeInsertBatch(List<Request> requests) {
        return batch(requests, r -> r.getInsertRequest());
    }

    public int executeUpdateBatch(List<Request> requests) {
        return batch(requests, r -> r.getUpdateRequest());
    }

    private int update(DBRequest.SqlRequest sql) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql)) {
                return ps.executeUpdate();
            }
        });
    }

    private int batch(List<Request> requests, Function<DBRequest, DBRequest.SqlRequest> part) {
        if (requests.isEmpty()) {
            return 0;
        }
        return run(c -> {
            int count = 0;
            c.setAutoCommit(false);
            try {
                for (Request r : requests) {
                    try (PreparedStatement ps = prepare(c, part.apply((DBRequest) r))) {
                        count += ps.executeUpdate();
                    }
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
            return count;
        });
    }

    private interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private <T> T run(Work<T> work) {
        try {
            Connection c = DBHelper.borrowConnection();
            boolean ok = false;
            try {
                T t = work.apply(c);
                ok = true;
                return t;
            } finally {
                DBHelper.returnConnection(c, ok);
            }
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    private static PreparedStatement prepare(Connection c, DBRequest.SqlRequest request) throws SQLException {
        PreparedStatement ps = c.prepareStatement(rewrite(request.getSql()));
        List<?> params = request.getParams();
        for (int i = 0; params != null && i < params.size(); i++) {
            ps.setObject(i + 1, bindable(params.get(i)));
        }
        return ps;
    }

    private static Object bindable(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        return v;
    }

    /** the platform's "select top N[,M] ..." (N rows from offset M) in standard LIMIT/OFFSET form */
    public static String rewrite(String sql) {
        Matcher m = TOP.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        String rest = "select " + sql.substring(m.end()) + " limit " + m.group(1);
        return m.group(2) == null ? rest : rest + " offset " + m.group(2);
    }
}
