/*
 * Answers an HTTP request to clear local caches and writes an operation log entry afterwards. When
 * the configuration flag monitor.localcache.clear.all is off, only this node's caches are cleared,
 * and the response has code 0, or code 1 with a stack trace. When the flag is on and no instanceId
 * parameter is given, every registered service instance is visited. This node clears its own
 * caches directly and posts each other instance's id to that instance's monitor port, and the
 * per-instance outcome map is returned.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class LocalCacheClearHandler extends AbstractHttpHandler {
    /**
     * Read once at class load and compared with each registry entry's id to tell this node's own
     * entry from its peers.
     */
    private static final String instanceId = Instance.getInstanceId();
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Map<String, String>> response = new ApiResponse<>();
        String LocalIp = NetAddressUtils.getLocalIpAddress();
        if (ConfigurationUtil.getBoolean("monitor.localcache.clear.all", false)) {
            HashMap<String, String> msgMap = new HashMap<>();
            // An instanceId parameter that equals this node's id clears only this node, so a
            // forwarded request of that form does not fan out again.
            Map<String, String> params = getParams(exchange, true);
            String instanceIdParam = params.get("instanceId");
            if (StringUtils.isEmpty(instanceIdParam)) {
                List<ServiceInfo> serviceList = ServiceInfoManger.getInstance().getServiceList();
                for (ServiceInfo serviceInfo : serviceList) {
                    String id = serviceInfo.getInstanceId();
                    try {
                        if (instanceId.equals(id)) {
                            LocalCacheMonitor.clearAllLocalCache();
                        } else {
                            Map<String, String> remoterParam = new HashMap<>();
                            String port = serviceInfo.getHostMonitorPort();
                            String ip = serviceInfo.getIp();
                            remoterParam.put("instanceId", id);
                            // The port text goes through Integer.parseInt, so a null or
                            // non-numeric port throws here and is recorded under that instance's
                            // id like any other failure.
                            Grocery.httpPost(ip, Integer.parseInt(port), remoterParam, "/monitor/eye/clearAllLocalCache");
                        }
                        // Every instance in the registry ends up in msgMap, with either "success"
                        // or the stack trace of its failure.
                        msgMap.put(id, "success");
                    } catch (Exception e) {
                        msgMap.put(id, ExceptionHandler.getExceptionStackTrace(e));
                    }
                }
            } else if (instanceId.equals(instanceIdParam)) {
                LocalCacheMonitor.clearAllLocalCache();
            }
            response.setCode(0);
            response.setData(msgMap);
        } else {
            try {
                LocalCacheMonitor.clearAllLocalCache();
                response.setCode(0);
            } catch (Exception e) {
                response.setCode(1);
                response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
            }
        }

        // Logged whichever branch ran, and the entry names this node's IP even when the clear went
        // out to every instance.
        OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("LocalCacheClearHandler_1", "本地缓存监控",new Object[0]), LangRes.get("LocalCacheClearHandler_2", "清理{0}节点的所有本地缓存",new Object[]{LocalIp}));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
