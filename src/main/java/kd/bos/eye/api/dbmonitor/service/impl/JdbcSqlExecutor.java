/*
 * Runs process-list, explain and kill operations through plain JDBC. Each of the two instances
 * belongs to one database dialect and holds that dialect's process-list and kill SQL. Each call
 * opens its own connection from the request parameters and closes it before returning. Every
 * SQLException is rethrown wrapped in a KDException with the same message.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainInfoVo;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.log.KDException;

/**
 * 通过 JDBC 查询进程列表、执行计划，结束会话；PostgreSQL 用 pg_stat_activity / pg_terminate_backend，
 * MySQL（MariaDB）用 information_schema.processlist / KILL
 */
public class JdbcSqlExecutor implements ProcessListExecutor, SqlExplainExecutor, SqlKiller {

    /**
     * 进程列表字段的前端别名：前 8 个和 time 由 SQL 查出，address、dbType 为所查的库
     */
    private static final String[] ALIASES = {"id", "user", "host", "db", "command", "state", "startTime", "sql", "time"};

    /**
     * Lists non-idle client sessions other than this one that have run for at least the given
     * number of milliseconds, oldest start first, up to the limit; the nine columns line up with
     * ALIASES.
     */
    public static final JdbcSqlExecutor POSTGRESQL = new JdbcSqlExecutor(
            "select pid, usename, client_addr, datname, wait_event, state, query_start, query,"
                    + " cast(extract(epoch from clock_timestamp() - query_start) * 1000 as bigint) as duration"
                    + " from pg_stat_activity where state <> 'idle' and pid <> pg_backend_pid() and query_start is not null"
                    + " and backend_type = 'client backend' and extract(epoch from clock_timestamp() - query_start) * 1000 >= ?"
                    + " order by query_start limit ?",
            "select pg_terminate_backend(?)");

    /**
     * TIME is in seconds, so it is scaled to milliseconds before the same threshold test; rows
     * come longest running first, and sleeping threads, daemon threads and this connection are
     * left out.
     */
    public static final JdbcSqlExecutor MYSQL = new JdbcSqlExecutor(
            "select ID, USER, HOST, DB, COMMAND, STATE, date_format(now() - interval TIME second, '%Y-%m-%d %H:%i:%s') as START_TIME,"
                    + " INFO, TIME * 1000 as TIME_MS from information_schema.processlist"
                    + " where ID <> connection_id() and COMMAND not in ('Sleep', 'Daemon') and TIME * 1000 >= ?"
                    + " order by TIME desc limit ?",
            "kill ?");

    private final String processListSql;
    private final String killSql;

    private JdbcSqlExecutor(String processListSql, String killSql) {
        this.processListSql = processListSql;
        this.killSql = killSql;
    }

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam param) {
        try (Connection c = Utils.getConnection(param, null); PreparedStatement ps = c.prepareStatement(processListSql)) {
            // Both SQL texts take the threshold in milliseconds as the first parameter and the row
            // limit as the second.
            ps.setLong(1, param.getFilterTime());
            ps.setInt(2, param.getLimit());
            List<ProcessInfoVo> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    ProcessInfoVo vo = new ProcessInfoVo();
                    // Each row yields eleven entries in this order: the first eight columns, then
                    // address, then the ninth column (time), then dbType; address is added when i
                    // reaches the last alias, just before that column.
                    for (int i = 1; i <= ALIASES.length; i++) {
                        if (i == ALIASES.length) {
                            vo.getResult().add(new ProcessInfoVo.ActivityStat("address", "address", param.getAddress()));
                        }
                        // Each entry keeps the driver's column name beside the front-end alias, so
                        // ALIASES must stay in the same order as the select list.
                        vo.getResult().add(new ProcessInfoVo.ActivityStat(md.getColumnName(i), ALIASES[i - 1], rs.getString(i)));
                    }
                    vo.getResult().add(new ProcessInfoVo.ActivityStat("dbType", "dbType", param.getType()));
                    list.add(vo);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    @Override
    public JSONArray explain(ExplainParam param) {
        try (Connection c = Utils.getConnection(param, param.getSchema())) {
            // 只看执行计划：在只读事务里执行，结束时回滚
            c.setAutoCommit(false);
            c.setReadOnly(true);
            try (PreparedStatement ps = c.prepareStatement("explain " + param.getSql()); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                JSONArray rows = new JSONArray();
                while (rs.next()) {
                    ExplainInfoVo vo = new ExplainInfoVo();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Keys are the driver's column labels, so the shape of each row follows
                        // whatever the database's explain output returns.
                        vo.kv.put(md.getColumnLabel(i), rs.getString(i));
                    }
                    rows.add(vo.kv);
                }
                return rows;
            } finally {
                // The rollback runs even when the query or reading fails, before
                // try-with-resources closes the connection.
                c.rollback();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    @Override
    public void kill(KillSqlParam param) {
        try (Connection c = Utils.getConnection(param, null); PreparedStatement ps = c.prepareStatement(killSql)) {
            // The id must parse as an int; a non-numeric id throws NumberFormatException, which is
            // not wrapped the way the SQL errors are.
            ps.setInt(1, Integer.parseInt(param.getId()));
            ps.execute();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
