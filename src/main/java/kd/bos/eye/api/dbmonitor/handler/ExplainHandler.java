/*
 * Returns the execution plan of a posted SQL statement. It looks up the stored connection for the
 * posted address and asks the SqlExplainExecutor for the posted type for the plan. The plan rows
 * are written as a JSON array inside an ApiResponse, and problems are reported only through msg.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dbmonitor.ExplainExecutorFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.entity.req.ExplainReq;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 *
 * handler
 * @description 执行计划
 */
public class ExplainHandler extends AbstractHttpHandler {
    private static Log log = LogFactory.getLog(ExplainHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // Stays an empty array when the database is not found or explain fails, so data is always
        // an array.
        JSONArray result = new JSONArray(5);
        try {
            ExplainReq postParam = ExchangeVueUtils.parseJsonFromPost(exchange, ExplainReq.class);
            String sql = postParam.getSql();
            String dbType = postParam.getDbType();
            String dbAddress = postParam.getAddress();
            String schema = postParam.getSchema();
            String user = postParam.getUser();

            MonitorDBDao monitorDBDao = new MonitorDBDao();
            MonitorDB dbInfo;
            // Oracle entries are matched on both address and user; other types on address alone.
            if(dbType.equals("Oracle")){
                dbInfo = monitorDBDao.getMonitorDB(dbAddress,user);
            } else {
                dbInfo = monitorDBDao.getMonitorDB(dbAddress);
            }
            if(dbInfo != null){
                // The executor is chosen by the posted dbType, while param's type comes from the
                // stored entry.
                SqlExplainExecutor executor = ExplainExecutorFactory.getInstance().create(dbType);
                ExplainParam param = new ExplainParam();
                param.setAccount(dbInfo.getAccount());
                param.setType(dbInfo.getType());
                param.setAddress(dbInfo.getAddress());
                param.setJdbcDriver(dbInfo.getJdbcDriver());
                // The password is passed on as the DAO returned it, with no decoding in this
                // handler.
                param.setPsd(dbInfo.getPsd());
                param.setSql(sql);
                param.setSchema(schema);
                result = executor.explain(param);
                response.setMsg("success");
            }
            else {
                response.setMsg(String.format("get db instance failed: %s/%s", dbAddress, schema));
            }
        } catch (Exception e) {
            response.setMsg("error");
            log.error("Explain sql:{}",e.getMessage());
        }
        // Code is 0 on every path, so callers tell the outcome from msg: "success", "error" or the
        // lookup-failure text.
        response.setCode(0);
        response.setData(result);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
