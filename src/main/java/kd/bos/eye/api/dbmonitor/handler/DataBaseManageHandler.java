/*
 * Serves the monitoring-database settings endpoint: the operation field of one JSON post decides
 * whether to list the configured databases, save one, or only test its connection. Listing, saving
 * and testing all go through check. It runs a small process-list snapshot query against the target
 * using the executor for its type, and turns the outcome into a short status string. Results are
 * collected in a map, wrapped in an ApiResponse and written as JSON. Edit and test also write an
 * operation-log entry.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dbmonitor.ProcessListExecutorFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.entity.req.MonitorDBReq;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class DataBaseManageHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(DataBaseManageHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final String DATA_MSG_NOT_IN_CLUSTER = "unCluster";
    private static final String CODE = "code";
    private static final String MSG = "msg";
    private static final String SUCCESS = "success";
    private static final String FAILURE = "failure";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        MonitorDBReq req = ExchangeVueUtils.parseJsonFromPost(exchange, MonitorDBReq.class);
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String,Object> result = new HashMap<String,Object>();
        MonitorDBDao dao = new MonitorDBDao();
        try {
            // An operation other than the three below leaves the result map empty. A null
            // operation throws here and is reported through the catch as a failure.
            if(req.getOperation().equals("query")){
                List<MonitorDB> dbs = dao.getDBList();
                // Each listed database is probed live before it is returned, so its des field
                // carries that check status and its password is blanked.
                dbs.forEach(this::checkDB);
                result.put("sqlSnapshotSupportDB", Utils.getSupportDbTypes());
                result.put("dbList",dbs);
                result.put(CODE,SUCCESS);
            }else if(req.getOperation().equals("edit")){
                String msg = check(req, true);
                // Only a check returning exactly "OK" saves the request. Any other status is
                // returned in msg and nothing is saved.
                if(msg.equals("OK")){
                    dao.saveAndUpdateMonitorDB(req);
                    result.put(CODE,SUCCESS);
                }else{
                    result.put(CODE,FAILURE);
                }
                result.put(MSG,msg);
                // Logged whether or not the check passed, together with the submitted database
                // type.
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DataBaseManageHandler_1","监控库配置"),LangRes.get("DataBaseManageHandler_3","修改监控库配置信息，修改数据库类型为：") + req.getType());
            }else if(req.getOperation().equals("testSqlSnapshot")){
                // Same probe as edit, but nothing is saved.
                String msg = check(req, true);
                result.put(CODE,msg.equals("OK")?SUCCESS:FAILURE);
                result.put(MSG,msg);
                OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DataBaseManageHandler_1","监控库配置"),LangRes.get("DataBaseManageHandler_4","执行测试连接操作，测试数据库类型为：") + req.getType());
            }
        }catch(Exception e){
            log.error("监控库操作失败:{}",e.getMessage(),e);
            result.put(CODE,FAILURE);
            result.put(MSG,e.getMessage());
        }
        response.setData(result);
        writeJson(JSONUtils.toString(response), exchange);

    }

    /**
     * 校验监控库并写入校验结果，清空返回给前端的密码
     * @param db
     */
    private void checkDB(MonitorDB db){
        // Copies the stored fields into a request object for check. Passing false makes check
        // decode the stored password instead of treating it as a front-end value.
        MonitorDBReq monitorDB = new MonitorDBReq(db.getType(), db.getAddress(),  db.getAccount(), db.getPsd(), db.getJdbcDriver(), db.getSysDBName());
        String msg = check(monitorDB,false);
        db.setDes(msg);
        db.setPsd("");
    }

    /**
     * 校验监控库
     * @param paramInfo
     * @param isFromFront 密码是否来自前端
     * @return 校验结果
     */
    private String check(MonitorDB paramInfo,boolean isFromFront){
        String operation = SUCCESS;
        // The address must match a database that Utils knows. Otherwise the status is "unCluster"
        // and no connection is attempted.
        MonitorDB db = Utils.getMonitorIDBInfo(paramInfo.getAddress());
        if(db != null){
            ProcessListExecutor executor = ProcessListExecutorFactory.getInstance().create(paramInfo.getType());
            ProcessExecParam param = new ProcessExecParam();
            // Front-end passwords are decrypted through MonitorLoginUtils under the "DBConfig"
            // key. Stored ones go through Encrypters.decode.
            if(isFromFront){
                param.setPsd(MonitorLoginUtils.getDecryptPassword("DBConfig", paramInfo.getPsd()));
            }else{
                param.setPsd(Encrypters.decode(paramInfo.getPsd()));
            }
            param.setType(paramInfo.getType());
            param.setAccount(paramInfo.getAccount());
            // Driver and system database name come from the known database found by address. Type,
            // account and address come from the caller's values.
            param.setJdbcDriver(db.getJdbcDriver());
            param.setSysDBName(db.getSysDBName());
            param.setAddress(paramInfo.getAddress());
            // Limit 1 keeps the probe small. Success only means the query ran; its rows are
            // discarded.
            param.setLimit(1);
            param.setFilterTime(100L);
            try {
                executor.querySQLSnapshot(param);
                operation = "OK";
            }catch(KDException ke){
                // Known error texts collapse to short labels: a message containing "Access denied"
                // returns just "Access denied", and unmatched messages pass through unchanged.
                // Only KDException is caught here; any other exception reaches handle0's catch.
                if(ke.getMessage().contains("Access denied")){
                    operation = "Access denied";
                }else if(ke.getMessage().contains("communications link failure")){
                    operation = "link failure";
                }else if(ke.getMessage().contains("No Permission")){
                    operation = "No Permission";
                }else{
                    operation = ke.getMessage();
                }
            }
        }else{
            operation = DATA_MSG_NOT_IN_CLUSTER;
        }
        return operation;
    }
}
