/*
 * Handles a POST that deletes locked business ID records. The JSON body is bound to a
 * LockedBusinessSearchParam and passed to LockedBusinessDao, and the outcome comes back in a
 * code/data/msg JSON envelope. A delete that returns is also written to the operation log, along
 * with the affected fids.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.lockedBusiness.LockedBusinessDao;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class DeleteLockedBusinessInfoHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        LockedBusinessDao lockedBusinessDao = new LockedBusinessDao();
        Map<String, Object> dataMap = new HashMap<>();
        try {
            LockedBusinessSearchParam searchParam = ExchangeVueUtils.parseJsonFromPost(exchange, LockedBusinessSearchParam.class);
            // The DAO's boolean goes back as data.isDeleted, so a false result still carries code
            // 0.
            boolean isdeleted = lockedBusinessDao.deleteLockedBusinessInfo(searchParam);
            dataMap.put("isDeleted", isdeleted);
            response.put("code", 0);
            response.put("data", dataMap);
            response.put("msg", "success");
            // This runs only after the delete returns. If logging throws, the catch overwrites
            // code, data and msg, so the client sees an error even though the delete already ran.
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DTXService_1", "锁定业务ID监控", new Object[0]), LangRes.get("DTXService_2", "删除锁定业务ID数据:", new Object[0]) +
                    Arrays.toString(searchParam.getFids()));
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }
}
