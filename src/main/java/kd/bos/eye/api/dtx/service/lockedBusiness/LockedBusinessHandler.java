/*
 * Answers a POST query for locked business records. The JSON body is bound to a
 * LockedBusinessSearchParam, and LockedBusinessDao returns the matching LockedBusinessInfo list.
 * The list is sent under data.lockedBusinessInfos in a code/data/msg JSON envelope.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.lockedBusiness.LockedBusinessDao;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessInfo;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class LockedBusinessHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        Map<String, Object> dataMap = new HashMap<>();
        LockedBusinessDao lockedBusinessDao = new LockedBusinessDao();
        try {
            LockedBusinessSearchParam searchParam = ExchangeVueUtils.parseJsonFromPost(exchange, LockedBusinessSearchParam.class);
            List<LockedBusinessInfo> lockedBusinessInfos = lockedBusinessDao.getLockedBusinessInfo(searchParam);
            dataMap.put("lockedBusinessInfos", lockedBusinessInfos);
            response.put("code", 0);
            response.put("data", dataMap);
            response.put("msg", "success");
        } catch (Exception e) {
            // Any exception, including a body that fails to parse, becomes code -1 with null data
            // and the exception message, which may itself be null.
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        // This sits outside the try, so a response is written on both the success path and the
        // failure path.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
