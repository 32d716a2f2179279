/*
 * Serves the monitor database settings endpoint. A null request or requestType query returns
 * whether a database is configured, plus its type, URL and user but not the password. Any other
 * request type builds a DBConfig from the body, decrypts the password, and opens and closes one
 * connection as a test. Only save then creates the monitor tables, re-encodes the password with
 * Encrypters, marks the config modified, stores it through DbConfigManager and writes an edit
 * entry to the operation log. Any exception becomes code -1 with its message, and the JSON
 * response is written in every case.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 监控库配置：查询、测试连接、保存（保存时建表，初始化管理员角色、用户和默认配置）
 * 请求 {requestType: query|test|save (test: 只测试连接), dbType, url, user, password}，password 为用 getPublicKey?userName=DBConfig 的公钥加密的密文
 */
public class DbConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(DbConfigHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final String QUERY = "query";

    private static final String SAVE = "save";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            DbConfigRequest request = ExchangeVueUtils.parseJsonFromPost(exchange, DbConfigRequest.class);
            // A null request, as when no body was parsed, is handled as a query.
            if (request == null || QUERY.equals(request.getRequestType())) {
                Map<String, Object> data = new HashMap<>(4);
                data.put("isConfigured", DBHelper.dbIsConfigured());
                DBConfig dbConfig = DBHelper.getDbConfig();
                if (dbConfig != null) {
                    data.put("dbType", dbConfig.getDbType());
                    data.put("url", dbConfig.getUrl());
                    data.put("user", dbConfig.getUser());
                }
                response.setData(data);
            } else {
                DBConfig dbConfig = new DBConfig();
                dbConfig.setDbType(request.getDbType());
                dbConfig.setUrl(request.getUrl());
                dbConfig.setUser(request.getUser());
                // An empty password stays the empty string; otherwise the ciphertext is decrypted
                // through MonitorLoginUtils under the name DBConfig.
                dbConfig.setPassword(StringUtils.isEmpty(request.getPassword()) ? ""
                        : MonitorLoginUtils.getDecryptPassword("DBConfig", request.getPassword()));
                // The connection is only a probe: try-with-resources closes it at once, and a
                // failure to connect throws into the catch below, so nothing is saved.
                try (Connection ignored = DBHelper.getDBConnection(dbConfig)) {
                    response.setMsg(LangRes.get("DbConfigHandler_1", "数据库连接成功"));
                }
                if (SAVE.equals(request.getRequestType())) {
                    // Tables are created before the config is stored, so a failed table setup
                    // stops the save with an error message.
                    if (!TableInit.initMonitorTable(dbConfig)) {
                        throw new IllegalStateException(LangRes.get("DbConfigHandler_2", "监控库建表失败"));
                    }
                    // The password is encoded only after the connection test and table setup,
                    // which used the plain value, so the stored copy is the encoded one.
                    dbConfig.setPassword(Encrypters.encode(dbConfig.getPassword()));
                    dbConfig.setIsModify(true);
                    DbConfigManager.saveConfig(dbConfig);
                    OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DbConfigHandler_3", "监控库配置"), dbConfig.getUrl());
                    // This replaces the connection message set above.
                    response.setMsg("success");
                }
            }
        } catch (Exception e) {
            log.error("DbConfigHandler error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Request body: the DBConfig fields plus requestType, which picks query, test or save.
     */
    public static class DbConfigRequest extends DBConfig {
        private String requestType;

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }
    }
}
