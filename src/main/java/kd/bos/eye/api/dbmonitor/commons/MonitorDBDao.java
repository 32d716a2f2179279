/*
 * Reads and writes the current cluster's rows in t_monitor_dbmonitor. Every read goes through
 * query, which appends an optional where fragment to a fixed select filtered by cluster name and
 * maps each row to a MonitorDB. Lookups meant for connecting pass their results through decode to
 * turn the password into plain text. getDBList keeps the stored ciphertext. saveAndUpdateMonitorDB
 * decrypts the password sent by the client and re-encrypts it for storage, then updates or inserts
 * depending on whether a row with the same key exists.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dbmonitor.entity.req.MonitorDBReq;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;

/**
 * 被监控库配置，存于监控库表 t_monitor_dbmonitor，密码加密保存
 */
public class MonitorDBDao {

    /**
     * The cluster name is always the first bound parameter; parameters for appended "and ..."
     * fragments follow it.
     */
    private static final String QUERY_SQL = "select ftype,faddress,faccount,fpsd,fjdbcdriver,fsysdbname from t_monitor_dbmonitor where fclustername = ?";

    /**
     * 本集群的全部被监控库，密码为加密串
     */
    public List<MonitorDB> getDBList() {
        // An empty fragment returns every row of the cluster with passwords still encrypted.
        return query("", Instance.getClusterName());
    }

    public MonitorDB getMonitorDB(String address) {
        List<MonitorDB> list = query(" and faddress = ?", Instance.getClusterName(), address);
        // When several rows share the address, only the first one returned by the query is used.
        return list.isEmpty() ? null : decode(list.get(0));
    }

    /**
     * Oracle 按地址和用户区分实例
     */
    public MonitorDB getMonitorDB(String address, String user) {
        List<MonitorDB> list = query(" and faddress = ? and faccount = ?", Instance.getClusterName(), address, user);
        return list.isEmpty() ? null : decode(list.get(0));
    }

    public List<MonitorDB> getMonitorDBList(List<String> addresses) {
        // Filters getDBList in memory and decodes only the matching rows; a null addresses list
        // throws.
        return getDBList().stream().filter(db -> addresses.contains(db.getAddress())).map(this::decode).collect(Collectors.toList());
    }

    /**
     * 按地址（Oracle 为地址和账号）新增或修改，前端的密码为 RSA 密文；驱动和系统库名取本集群该地址的库
     */
    public void saveAndUpdateMonitorDB(MonitorDBReq req) {
        // Null when no jdbc url in the system properties has this host:port. The insert and update
        // below call methods on it, so the address must belong to this cluster.
        MonitorDB clusterDB = Utils.getMonitorIDBInfo(req.getAddress());
        // The client password is decrypted with the "DBConfig" key and then encoded again for
        // storage.
        String psd = Encrypters.encode(MonitorLoginUtils.getDecryptPassword("DBConfig", req.getPsd()));
        boolean oracle = "Oracle".equals(req.getType());
        // For Oracle the key is address plus account, giving " and faddress = ? and faccount = ?"
        // with params [cluster, address, account]. Other types use the address only.
        String key = " and faddress = ?" + (oracle ? " and faccount = ?" : "");
        List<Object> keyParams = new ArrayList<>(Arrays.asList(Instance.getClusterName(), req.getAddress()));
        if (oracle) {
            keyParams.add(req.getAccount());
        }
        DBRequest request = new DBRequest();
        if (!query(key, keyParams.toArray()).isEmpty()) {
            // The six SET values come first, then the key parameters in the same order as the
            // where clause.
            List<Object> params = new ArrayList<>(Arrays.asList(req.getType(), req.getAccount(), psd, clusterDB.getJdbcDriver(),
                    clusterDB.getSysDBName(), LocalDateTime.now()));
            params.addAll(keyParams);
            // The address is part of the key and is never rewritten. For non-Oracle rows this
            // update can change the account.
            request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_dbmonitor set ftype = ?, faccount = ?, fpsd = ?,"
                    + " fjdbcdriver = ?, fsysdbname = ?, fupdatetime = ? where fclustername = ?" + key, params));
            MetadataFactory.getStatement().executeUpdate(request);
        } else {
            // A new row gets a generated long id and the same cluster-derived driver and system
            // database name.
            request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_dbmonitor (fid, fclustername, ftype, faddress,"
                    + " faccount, fpsd, fjdbcdriver, fsysdbname, fupdatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Arrays.asList(ID.genLongId(), Instance.getClusterName(), req.getType(), req.getAddress(), req.getAccount(), psd,
                            clusterDB.getJdbcDriver(), clusterDB.getSysDBName(), LocalDateTime.now())));
            MetadataFactory.getStatement().executeInsert(request);
        }
    }

    /**
     * where must start with " and " because QUERY_SQL already ends in a condition. params must
     * begin with the cluster name.
     */
    private List<MonitorDB> query(String where, Object... params) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(QUERY_SQL + where, Arrays.asList(params)));
        List<MonitorDB> list = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
            list.add(new MonitorDB(row.getString("ftype"), row.getString("faddress"), row.getString("faccount"),
                    row.getString("fpsd"), row.getString("fjdbcdriver"), row.getString("fsysdbname")));
        }
        return list;
    }

    /**
     * Replaces the password in place and returns the same object.
     */
    private MonitorDB decode(MonitorDB db) {
        db.setPsd(Encrypters.decode(db.getPsd()));
        return db;
    }
}
