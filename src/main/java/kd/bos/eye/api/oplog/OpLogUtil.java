/*
 * Static helpers for operation logging: one decides whether logging is on, the other picks the
 * client address for a request.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.StringUtils;

/**
 * 操作日志工具类
 */
public class OpLogUtil {

    /**
     * 已配置监控库且 monitor.oplog.enable 为 true 时记录操作日志
     */
    public static boolean isEnableOpLog() {
        // Short-circuits, so the config key is read only when a monitor database is configured;
        // the default passed is "true", and any value other than "true" (case-insensitive) turns
        // logging off.
        return DBHelper.dbIsConfigured()
                && Boolean.parseBoolean(ConfigDbHelper.getValueByKey(OpLogConfig.ENABLE_KEY, "true"));
    }

    /**
     * 客户端ip：优先取代理头 X-Forwarded-For（第一个）、X-Real-IP
     */
    public static String getRemoteHost(HttpExchange exchange) {
        String ip = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        if (StringUtils.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            // A header holding two comma-separated entries yields the first one, trimmed;
            // X-Real-IP below is returned untrimmed.
            return ip.split(",")[0].trim();
        }
        ip = exchange.getRequestHeaders().getFirst("X-Real-IP");
        if (StringUtils.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
