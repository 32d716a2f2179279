/*
 * Kills a running statement on a monitored database. The post body carries a JSON object with the
 * session id, serial, database type and address. The stored connection for that address supplies
 * account, password and driver, and the SqlKiller for the type performs the kill. The outcome is
 * reported only in msg.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.dbmonitor.SqlKillerFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 *
 * handler
 * @description 杀掉sql
 */
public class SqlKillHandler extends AbstractHttpHandler {
    private static Log log = LogFactory.getLog(SqlKillHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            Map<String, String> params = ExchangeVueUtils.parsePostParameters(exchange);
            // The JSON text is read as the first key of the parsed post parameters. No parameters,
            // or a missing field below, throws and is answered with "error".
            JSONObject obj = JSONObject.parseObject(params.keySet().toArray()[0].toString());
            String id = obj.get("id").toString();
            String serial = obj.get("serial").toString();
            String dbType = obj.get("dbType").toString();
            String dbAddress = obj.get("address").toString();
            MonitorDBDao monitorDBDao = new MonitorDBDao();
            MonitorDB dbInfo = monitorDBDao.getMonitorDB(dbAddress);
            if(dbInfo != null){
                MonitorDB monitorDBInfo = new MonitorDBDao().getMonitorDB(dbAddress);
                if(monitorDBInfo != null){
                    SqlKiller executor = SqlKillerFactory.getInstance().create(dbType);
                    KillSqlParam param = new KillSqlParam();
                    param.setAccount(monitorDBInfo.getAccount());
                    param.setSysDBName(monitorDBInfo.getSysDBName());
                    param.setId(id);
                    // The one id value fills id, pid and sid alike; only serial is set separately.
                    param.setPid(id);
                    param.setSid(id);
                    param.setSerial_(serial);
                    param.setType(monitorDBInfo.getType());
                    param.setAddress(monitorDBInfo.getAddress());
                    param.setJdbcDriver(monitorDBInfo.getJdbcDriver());
                    param.setPsd(monitorDBInfo.getPsd());
                    executor.kill(param);
                }
                // Reported whenever no exception is thrown after the first lookup finds the
                // address.
                response.setMsg("success");
            }else{
                response.setMsg(String.format("get db instance failed: %s", dbAddress));
            }
        } catch (Exception e) {
            // A message mentioning pg_signal_backend is returned as that bare token so the caller
            // can tell it apart from other errors. Code stays 0 in every case.
            if(e.getMessage() != null && e.getMessage().contains("pg_signal_backend")){
                response.setMsg("pg_signal_backend");
            }else{
                response.setMsg("error");
            }
            log.error("kill sql:{}",e.getMessage());
        }
        response.setCode(0);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
