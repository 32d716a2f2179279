/*
 * Turns admin actions into OpLogEntity objects and queues them through OpLogManager, doing nothing
 * while OpLogUtil reports operation logging disabled.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;

/**
 * 操作日志记录器,提供两个方法来记录用户操作日志
 *
 */
public class OpLoggerImpl implements OpLogger {
    @Override
    public void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {
        if (OpLogUtil.isEnableOpLog()) {
            OpLogEntity opLogEntity = new OpLogEntity();
            // The id comes from DB.genLongId for T_MONITOR_OPLOG, and the user name from the
            // "user" entry of the session found by the request's token.
            opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
            Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
            opLogEntity.setUserName(userInfo.get("user"));
            opLogEntity.setOpTime(LocalDateTime.now());
            opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
            opLogEntity.setOpType(opType.getTypeDescription());
            opLogEntity.setOpObject(opObject);
            opLogEntity.setDescription(description);
            OpLogManager.offerOpLog(opLogEntity);
        }
    }

    @Override
    public void opLog(OpLogEntity opLogEntity) {
        if (OpLogUtil.isEnableOpLog()) {
            // The entity is queued as given, with no id or defaults filled in.
            OpLogManager.offerOpLog(opLogEntity);
        }
    }
}
