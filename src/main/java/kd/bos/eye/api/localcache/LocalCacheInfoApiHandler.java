/*
 * Serves the local cache monitor page with a list of this node's caches, filtered by the cachekey
 * parameter and capped at 200 entries. When both clearRegion and clearType query parameters are
 * present, the handler first checks the localcacheinfo permission, then clears that region and
 * type and writes an operation log entry, and only after that builds the list. The reply is a JSON
 * map of code, data and msg. Any failure, including a refused permission, becomes code -1 with the
 * exception message and is logged. sortData orders a list in place by a field and direction taken
 * from request parameters.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

public class LocalCacheInfoApiHandler extends AbstractHttpHandler {
    private static final Log logger = LogFactory.getLog(LocalCacheInfoApiHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // Must be set before writeJson sends the body so that Chinese text decodes in the browser.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");//解决中文乱码问题

        Map<String, Object> response = new HashMap<>(8);
        String ip = NetAddressUtils.getLocalIpAddress();
        try {
            String cachekey = params.get("cachekey");
            String clearRegion = params.get("clearRegion");
            String clearType = params.get("clearType");

            // Both parameters are needed; if either one is missing the request only reads the
            // cache list.
            if (clearRegion != null && clearType != null) {
                // A refusal throws, which skips both the clear and the listing, so the catch block
                // answers with code -1 and the message "No permission!".
                if (!EyeAuther.checkPermission(exchange, "localcacheinfo", "1")) {
                    throw new KDException("No permission!");
                }
                LocalCacheMonitor.clearCache(clearRegion, clearType);
                OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("LocalCacheClearHandler_1", "本地缓存监控",new Object[0]), LangRes.get("LocalCacheClearHandler_3", "清理{0}节点的本地缓存:{1}",new Object[]{ip, clearRegion}));
            }
            // The list is read after any clear, so the reply already reflects the cleared region.
            List<LocalCacheMonitorInfo> data = LocalCacheMonitor.getCaches(cachekey);
            // subList returns a view of the first 200 entries of the list returned by getCaches,
            // not a copy.
            if (data.size() > 200) {
                data = data.subList(0, 200);
            }
            response.put("code", 0);
            response.put("data", data);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", "");
            response.put("msg", e.getMessage());
            logger.error(e);
        }
        String str = JSONUtils.toString(response);

        writeJson(str, exchange);//返回页面内容
    }

    /**
     * Sorts in place. orderField chooses region, type, keysize or counts, and any other value,
     * null included, sorts by valuesize. An orderType of exactly "descending" reverses the order,
     * and any other value sorts ascending. For example, orderField=counts and orderType=descending
     * turn counts 5, 2, 9 into 9, 5, 2.
     */
    private void sortData(List<LocalCacheMonitorInfo> data, Map<String, String> params) {
        String orderField = params.get("orderField");
        String orderType = params.get("orderType");
        boolean isDesc = "descending".equals(orderType);

        if ("region".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null || o1.getRegion() == null || o2.getRegion() == null) {
                    return -1;
                }
                if (isDesc) {
                    return o2.getRegion().compareTo(o1.getRegion());
                }
                return o1.getRegion().compareTo(o2.getRegion());
            });
        } else if ("type".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null || o1.getType() == null || o2.getType() == null) {
                    return -1;
                }
                if (isDesc) {
                    return o2.getType().compareTo(o1.getType());
                }
                return o1.getType().compareTo(o2.getType());
            });
        } else if ("keysize".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Long.compare(o2.getKeysize(), o1.getKeysize());
                }
                return Long.compare(o1.getKeysize(), o2.getKeysize());
            });
        } else if ("counts".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Integer.compare(o2.getCounts(), o1.getCounts());
                }
                return Integer.compare(o1.getCounts(), o2.getCounts());
            });
        } else {
            data.sort((o1, o2) -> {
                if (o1 == null || o2 == null) {
                    return -1;
                }
                if (isDesc) {
                    return Long.compare(o2.getValuesize(), o1.getValuesize());
                }
                return Long.compare(o1.getValuesize(), o2.getValuesize());
            });
        }
    }
}
