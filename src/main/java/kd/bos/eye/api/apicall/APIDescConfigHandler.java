/*
 * Lets the client search and edit API descriptions stored in t_monitor_api_metadata for the
 * current cluster. handle0 dispatches on the action parameter: search lists matching http APIs,
 * and any other action writes the desc for one apiName and then returns the full unfiltered list.
 * After either path, the operation log records an edit. Errors come back as code -1, where
 * argument errors show their own message and other failures a fixed text.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.Row;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class APIDescConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(APIDescConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException{

        ApiResponse response = new ApiResponse<>();
        try {

            // Gives the same disabled reply as the overview handler, with no database access and
            // no operation log.
            if(!GovernConfigs.getApicallEnable()){
                Map<String, Object> retMap = new HashMap<>(8);
                response.setCode(0);
                retMap.put("enable", "false");
                retMap.put("key", "gov.apicall.enable");
                response.setData(retMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            Map<String, String> params = getParams(exchange, false);
            String action = params.get("action");
            String apiName = params.get("apiName");

            if("search".equalsIgnoreCase(action)){
                response.setData(queryApi(apiName));
            }else{
                // 描述长度需小于1000
                String desc = params.get("desc");
                // A desc of 1000 characters or more is rejected before any update, while a null
                // desc passes this check.
                if (desc != null && desc.length() >= 1000) {
                    throw new IllegalArgumentException(LangRes.get("APIDescConfigHandler_1","api desc too long"));
                }
                response.setData(editApi(apiName,desc));
            }

            response.setCode(0);
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("APICallHandler_2","API监控"), LangRes.get("APICallHandler_5","修改API监控数据，API名称为：") + apiName);

        } catch (IllegalArgumentException argumentException) {
            // IllegalArgumentException is caught first so that its localized message reaches the
            // client; other exceptions are logged and the client gets a generic message with a log
            // keyword.
            response.setCode(-1);
            response.setMsg(argumentException.getMessage());
        } catch (Exception e){
            response.setCode(-1);
            response.setMsg("api config error, log keyword: APIDescConfigHandler");
            log.error("[APIDescConfigHandler] api config error", e);
        }

        writeJson(JSONUtils.toString(response), exchange);

    }

    /**
     * Lists up to 10000 http APIs of this cluster, narrowed by a bound LIKE pattern when a name is
     * given, so the search text abc becomes %abc%. Results are ordered by description, then most
     * recently updated first.
     */
    private List<Map<String, Object>> queryApi(String apiName) {

        DBRequest dbRequest = new DBRequest();
        StringBuilder sql = new StringBuilder("select top 10000 fapiname,fappid,fdesc from t_monitor_api_metadata where ftype = 'http' and fclustername = ?");
        List<String> queryParams = new ArrayList<>(2);
        queryParams.add(Instance.getClusterName());
        if(StringUtils.isNotEmpty(apiName)){
            sql.append(" and fapiname like ?");
            queryParams.add("%" + apiName + "%");
        }
        sql.append(" order by fdesc,fupdatetime desc");

        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), queryParams));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Map<String, Object>> result = new ArrayList<>(results.size());
        results.forEach(item -> {
            Row row = (Row) item;
            // Each row is returned as its raw column map, so the client receives the fapiname,
            // fappid and fdesc keys.
            result.add(row.getMap());
        });

        return result;

    }

    /**
     * Updates the description and timestamp on rows matching both the name and the cluster; when
     * no row matches, nothing changes. Returns the unfiltered list so the client sees the updated
     * state.
     */
    private List<Map<String, Object>> editApi(String apiName,String desc) {
        DBRequest request = new DBRequest();
        String sql = "update t_monitor_api_metadata set fdesc = ?,fupdatetime = now() where fapiname = ? and fclustername = ?";
        List<String> params = new ArrayList<>(2);
        params.add(desc);
        params.add(apiName);
        params.add(Instance.getClusterName());
        request.setUpdateRequest(new DBRequest.UpdateRequest(sql, params));
        MetadataFactory.getStatement().executeUpdate(request);
        return queryApi(null);
    }

}
