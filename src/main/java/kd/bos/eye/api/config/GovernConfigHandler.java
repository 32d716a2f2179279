/*
 * Reads and writes the feature switches of the current cluster. When the posted GovConfigInfo has
 * requestType 1, each non-null switch value is upserted into t_monitor_govern_config and pushed
 * through the eye config service. The map of sent values is then written to the operation log.
 * Every request, saving or not, ends by returning the current value of each switch: the stored
 * value, else the JVM system property of that key, else "false". Errors set code -1 and the
 * exception message.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.vo.GovConfigInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 功能开关（gov.apicall/topology/trace/breaker.enable）：requestType 1 保存（写 t_monitor_govern_config，经配置服务通知所有节点），其它为查询
 */
public class GovernConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(GovernConfigHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final int SAVE = 1;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            GovConfigInfo govConfigInfo = ExchangeVueUtils.parseJsonFromPost(exchange, GovConfigInfo.class);
            // A null body or any other requestType skips the save and only reads.
            if (govConfigInfo != null && govConfigInfo.getRequestType() == SAVE) {
                Map<String, String> map = GovConfigInfo.objToMap(govConfigInfo);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // A null value means the switch was not sent, so its stored value is left as
                    // it was.
                    if (entry.getValue() != null) {
                        // The row is written before the config service is told, so a database
                        // failure stops the loop before that switch is pushed.
                        saveToDb(entry.getKey(), entry.getValue());
                        GovernConfigManager.getEyeConfigService().saveConfig(entry.getKey(), entry.getValue());
                    }
                }
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("GovernConfigHandler_1", "功能开关配置"), map.toString());
            }
            Map<String, String> dbMap = GovernConfigManager.getAllGovConfigMap();
            Map<String, String> data = new HashMap<>(4);
            // Keys come from a blank GovConfigInfo, so the response covers every switch, not only
            // those in the request; conversionKey turns each into its response name.
            for (Object key : GovConfigInfo.objToMap(new GovConfigInfo()).keySet()) {
                data.put(GovConfigInfo.conversionKey((String) key), dbMap.getOrDefault(key, System.getProperty((String) key, "false")));
            }
            response.setData(data);
        } catch (Exception e) {
            log.error("GovernConfigHandler error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Upsert by cluster and key: the update runs first, and only when it touches zero rows is a
     * new row with a fresh long id inserted. The insert names no columns, so its five values must
     * follow the table's column order.
     */
    private static void saveToDb(String key, String value) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_govern_config set fgovvalue = ?, fupdatetime = ?"
                + " where fclustername = ? and fgovkey = ?", Arrays.asList(value, LocalDateTime.now(), Instance.getClusterName(), key)));
        if (MetadataFactory.getStatement().executeUpdate(dbRequest) == 0) {
            List<Object> insertList = Arrays.asList(ID.genLongId(), Instance.getClusterName(), key, value, LocalDateTime.now());
            dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_govern_config values(?,?,?,?,?)", insertList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        }
    }
}
