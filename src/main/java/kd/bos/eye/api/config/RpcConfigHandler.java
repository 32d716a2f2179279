/*
 * Keeps the RPC timeout settings of the current cluster, all from one POST endpoint. The request
 * type picks insert, update or delete, and each change is pushed as a system parameter through the
 * eye config service and written to the operation log. After any change, and on a plain query, the
 * handler re-reads every row of the cluster, newest first, and returns them as the response data.
 * A failure at any step answers with code -1 and the exception message. The parameter key comes
 * from toKey, and an update that changes the key blanks the old one.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 接口 RPC 超时配置（t_monitor_rpc_config）：requestType 0 新增，2 修改，3 删除（按 id），其它为查询；
 * 变更经配置服务通知所有节点（系统参数 mservice.rpc.[appId.]apiName，删除时置空）
 */
public class RpcConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(RpcConfigHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * The cluster name is always the first bind value, and query appends any further conditions
     * after it, so extra parameters follow it in order.
     */
    private static final String QUERY_SQL = "select fid,fappid,fapiname,ftimeout,fupdatetime from t_monitor_rpc_config where fclustername = ?";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            RpcConfigRequest request = ExchangeVueUtils.parseJsonFromPost(exchange, RpcConfigRequest.class);
            // A body that parses to null counts as type 1 and falls through to a plain query; any
            // type other than 0, 2 or 3 also only queries.
            int requestType = request == null ? 1 : request.getRequestType();
            DBRequest dbRequest = new DBRequest();
            if (requestType == 0 || requestType == 2) {
                // Only add and update are checked here; a null or non-positive timeout rejects the
                // request, and the message reaches the client through the catch below as code -1.
                if (StringUtils.isEmpty(request.getApiName()) || request.getTimeout() == null || request.getTimeout() <= 0) {
                    throw new IllegalArgumentException("The apiName must not be empty and the timeout must be greater than 0");
                }
                if (requestType == 0) {
                    // New rows get a generated long id, the current cluster and the current time;
                    // appId may be null or empty, which leaves the key as the bare apiName.
                    dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_rpc_config (fid,fclustername,fappid,fapiname,"
                            + "ftimeout,fupdatetime) values (?,?,?,?,?,?)", Arrays.asList(ID.genLongId(), Instance.getClusterName(),
                            request.getAppId(), request.getApiName(), request.getTimeout(), LocalDateTime.now())));
                    MetadataFactory.getStatement().executeInsert(dbRequest);
                } else {
                    // Old rows are read before the update so their key is still known; a null or
                    // non-numeric id throws NumberFormatException, which is answered as code -1.
                    List<Map<String, Object>> oldRows = query(" and fid = ?", Long.parseLong(request.getId()));
                    dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_rpc_config set fappid = ?, fapiname = ?,"
                            + " ftimeout = ?, fupdatetime = ? where fid = ?", Arrays.asList(request.getAppId(), request.getApiName(),
                            request.getTimeout(), LocalDateTime.now(), Long.parseLong(request.getId()))));
                    MetadataFactory.getStatement().executeUpdate(dbRequest);
                    for (Map<String, Object> row : oldRows) {
                        String oldKey = toKey((String) row.get("appId"), (String) row.get("apiName"));
                        // Example: a row saved with appId fi and apiName save, renamed to apiName
                        // post with no appId, blanks fi.save and then sets post; when the key is
                        // unchanged nothing is blanked and the new value overwrites it.
                        if (oldKey != null && !oldKey.equals(toKey(request.getAppId(), request.getApiName()))) {
                            RpcConfigManager.getEyeConfigService().saveConfig(oldKey, "");
                        }
                    }
                }
                // On a rename the old key is blanked first, and only then is the new key written
                // with the timeout as a string.
                RpcConfigManager.getEyeConfigService().saveConfig(toKey(request.getAppId(), request.getApiName()),
                        String.valueOf(request.getTimeout()));
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("RpcConfigHandler_1", "RPC超时配置"),
                        toKey(request.getAppId(), request.getApiName()) + "=" + request.getTimeout());
            } else if (requestType == 3) {
                // Deleting loops over the rows found for the id, so an unknown id deletes nothing
                // and blanks no key; each row found is deleted, its key is set to an empty string
                // and the deletion is logged.
                for (Map<String, Object> row : query(" and fid = ?", Long.parseLong(request.getId()))) {
                    dbRequest.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_rpc_config where fid = ?",
                            Arrays.asList(Long.parseLong(request.getId()))));
                    MetadataFactory.getStatement().executeDelete(dbRequest);
                    String key = toKey((String) row.get("appId"), (String) row.get("apiName"));
                    RpcConfigManager.getEyeConfigService().saveConfig(key, "");
                    OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("RpcConfigHandler_1", "RPC超时配置"), key);
                }
            }
            // Runs for every request type that did not throw, so the response always carries the
            // full cluster list on success.
            response.setData(query(""));
        } catch (Exception e) {
            log.error("RpcConfigHandler error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Example: appId fi with apiName save gives fi.save, while an empty or null appId gives just
     * save.
     */
    private static String toKey(String appId, String apiName) {
        return StringUtils.isNotEmpty(appId) ? appId + "." + apiName : apiName;
    }

    private static List<Map<String, Object>> query(String where, Object... params) {
        List<Object> queryList = new ArrayList<>(Arrays.asList(params));
        queryList.add(0, Instance.getClusterName());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(QUERY_SQL + where + " order by fupdatetime desc", queryList));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", row.getString("fid"));
            map.put("appId", row.getString("fappid"));
            map.put("apiName", row.getString("fapiname"));
            // The timeout is stored as a string and parsed here, so one non-numeric stored value
            // fails the whole query.
            map.put("timeout", Long.parseLong(row.getString("ftimeout")));
            map.put("updateTime", row.getString("fupdatetime"));
            list.add(map);
        }
        return list;
    }

    /**
     * The POST body, filled by JSON parsing; id is a string and is parsed as a long only for
     * update and delete.
     */
    public static class RpcConfigRequest {
        private int requestType;
        private String id;
        private String appId;
        private String apiName;
        private Long timeout;

        public int getRequestType() {
            return requestType;
        }

        public void setRequestType(int requestType) {
            this.requestType = requestType;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getApiName() {
            return apiName;
        }

        public void setApiName(String apiName) {
            this.apiName = apiName;
        }

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(Long timeout) {
            this.timeout = timeout;
        }
    }
}
