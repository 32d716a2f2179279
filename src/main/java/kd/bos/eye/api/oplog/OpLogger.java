package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

/**
 * 操作日志接口,提供两个方法来记录用户操作日志
 *
 */
public interface OpLogger {

    /**
     * 根据HTTP请求记录操作日志
     *
     * @param exchange    HttpExchange对象
     * @param opType      操作类型
     * @param opObject    操作对象
     * @param description 操作描述
     */
    void opLog(HttpExchange exchange, OpType opType, String opObject, String description);

    /**
     * 直接记录操作日志对象
     *
     * @param opLogEntity 操作日志对象
     */
    void opLog(OpLogEntity opLogEntity);
}
