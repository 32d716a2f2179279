/*
 * Aggregates thread pool snapshots from the non-gateway nodes in the cluster for a query form
 * posted by the UI. For each node matching the IP and app filters, it GETs the node's thread pool
 * endpoint with the proxy header and merges the parsed lists. It then narrows the merged list by
 * pool name and region. The reply wraps the pools and the three configured thresholds in an
 * ApiResponse, with code 0 on success and -1 when anything outside the per-node calls fails.
 */
package kd.bos.eye.api.threadpool;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.util.HttpClients;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ThreadPoolInfoProxyHandler extends AbstractHttpHandler {
    private static Log logger = LogFactory.getLog(ThreadPoolInfoProxyHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final String REQUEST_PATH = "/monitor/eye/threadpool/getThreadPool";
    /**
     * Read timeout in seconds from the monitor.proxy.readtimeout system property, default 60. It
     * is multiplied by 1000 at the call, alongside a fixed 5000 connect timeout.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        JSONObject result = new JSONObject();
        String msg = "success";
        // These defaults describe a successful empty result. The catch block only overwrites msg
        // and code, so pools is still emitted on failure.
        List<ThreadPoolInfo> retList = new ArrayList<>(10);
        int code = 0;

        try {
            ThreadPoolQueryForm queryForm = ExchangeVueUtils.parseJsonFromPost(exchange,
                    ThreadPoolQueryForm.class);
            List<EyeNodeInfo> list = EyeConfig.getSortedNodeList();
            List<ThreadPoolInfo> tempList = new ArrayList<>(10);

            for (EyeNodeInfo nodeInfo : list) {
                // 过滤网关
                if (nodeInfo.isGateWay()) {
                    continue;
                }
                // This is a substring match on the host IP. An empty ipPort matches every node,
                // and a partial one such as a subnet prefix matches several. A null ipPort throws,
                // which lands in the outer catch as code -1.
                if (!nodeInfo.getHostIp().contains(queryForm.getIpPort())) {
                    continue;
                }
                // The app name filter is case-insensitive and is skipped when empty.
                if (StringUtils.isNotEmpty(queryForm.getAppName()) &&
                        !nodeInfo.getAppName().toLowerCase().contains(queryForm.getAppName().toLowerCase())) {
                    continue;
                }
                String reqPath = nodeInfo.getMonitorUrl(false) + REQUEST_PATH;

                HashMap<String, String> proxyHeader = new HashMap<>();
                proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
                // A failing node is only logged, so one unreachable instance still leaves the
                // other nodes' pools in the reply.
                try {
                    String body = HttpClients.get(reqPath, proxyHeader, 5 * 1000, READ_TIME_OUT * 1000);
                    tempList.addAll((Collection) JSONUtils.cast(body, List.class, ThreadPoolInfo.class));
                } catch (Exception e) {
                    logger.error("cannot get ThreadPoolInfo from " + nodeInfo.getHostIp() + "," + e);
                }
            }
            // 过滤线程池名称,ip过滤已经在上面做掉了
            List<ThreadPoolInfo> filterList = new ArrayList<>(10);
            tempList.forEach(threadPoolInfo ->
            {
                // The pool name filter is a case-insensitive substring match, skipped when the
                // form's name is empty.
                if (StringUtil.isEmpty(queryForm.getThreadPoolName()) ||
                        threadPoolInfo.getPoolName().toLowerCase().contains(queryForm.getThreadPoolName().toLowerCase())) {
                    filterList.add(threadPoolInfo);
                }
            }
            );

            // The form's region is matched against each pool's cloudId, case-insensitively.
            retList = filterList.stream().filter(s ->
                            StringUtil.isEmpty(queryForm.getRegion()) ||
                                    s.getCloudId().toLowerCase().contains(queryForm.getRegion().toLowerCase())).
                    collect(Collectors.toList());


            // Thresholds come from stored config, with the current in-memory value from
            // ThreadPoolStrategyImpl passed as the default, as strings in both cases.
            result.put("maxSize",
                    ConfigDbHelper.getValueByKey(ThreadPoolInfoHook.KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD,
                            String.valueOf(ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD)));
            result.put("overflowMaxSize",
                    ConfigDbHelper.getValueByKey(ThreadPoolInfoHook.KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD,
                            String.valueOf(ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD)));

            result.put("queueMaxSize",
                    ConfigDbHelper.getValueByKey(ThreadPoolInfoHook.KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD,
                            String.valueOf(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD)));
        } catch (Exception e) {
            logger.error(e.getMessage());
            StringBuilder stringBuilder = new StringBuilder(LangRes.get("NewThreadDumpHandler_18", "Error Querying Thread Pool"));
            stringBuilder.append("[").append(e.getMessage()).append("]");
            msg = stringBuilder.toString();
            code = -1;
        }

        // If an exception occurred before the filtering finished, retList is still the empty
        // initial list.
        result.put("pools", retList);
        response.setCode(code);
        response.setMsg(msg);
        response.setData(result);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
