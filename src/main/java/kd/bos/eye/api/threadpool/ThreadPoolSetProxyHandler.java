/*
 * Pushes one thread pool configuration from the UI to the cluster nodes chosen by the range query
 * parameter. It posts the configuration with the proxy header to each node's set endpoint and
 * collects per-instance failures. A node counts as failed when its reply is anything other than
 * the exact text "success" or when the call throws. The response keeps code 0 either way; failures
 * switch msg to "error" and attach the ErrorMsg list as data.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ThreadPoolSetProxyHandler extends AbstractHttpHandler {
    private static Log logger = LogFactory.getLog(ThreadPoolInfoProxyHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final String REQUEST_PATH = "/monitor/eye/threadpool/setThreadPool";
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");

        List<EyeNodeInfo> list = EyeConfig.getSortedNodeList();
        Map<String, String> param = getParams(exchange, false);
        // Without a range, the update targets only the instance named by the body's ipPort.
        String range = param.get("range");// 更新范围
        if (StringUtils.isEmpty(range)) {
            range = "currentInstance";
        }
        ThreadPoolInfo info = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadPoolInfo.class);
        // Serialized once and reused as the body for every node.
        String text = JSONUtils.toString(info);
        List<ErrorMsg> errList = new ArrayList<>(10);
        boolean isAllSuccess = true;

        for (EyeNodeInfo nodeInfo : list) {

            // Gateways are skipped. currentInstance needs the node IP to equal ipPort exactly, and
            // allAppInstance needs an exact app name match. Any other range value sends the
            // configuration to every non-gateway node.
            if (nodeInfo.isGateWay()) {
                continue;
            }
            //过滤实例更新
            if ("currentInstance".equals(range) && !nodeInfo.getIp().equals(info.getIpPort())) {
                continue;
            }
            // 过滤应用更新
            if ("allAppInstance".equals(range) && !nodeInfo.getAppName().equals(info.getAppName())) {
                continue;
            }
            String reqPath = nodeInfo.getMonitorUrl(false) + REQUEST_PATH;

            HashMap<String, String> proxyHeader = new HashMap<>();
            proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            try {
                // Uses READ_TIME_OUT seconds, converted to milliseconds, and a 5000 connect
                // timeout, as the query proxy does.
                String ret = EyeHttpClients.postjson(reqPath, proxyHeader, text, 5 * 1000, READ_TIME_OUT * 1000);
                if (!"success".equals(ret)) {
                    errList.add(new ErrorMsg(nodeInfo.getInstanceId(), ret));
                    isAllSuccess = false;
                }
            } catch (Exception e) {
                logger.error(nodeInfo.getHostIp() + " cannot set ThreadPoolConfig!" + e);
                errList.add(new ErrorMsg(nodeInfo.getInstanceId(), e.getMessage()));
                isAllSuccess = false;
            }
        }

        // Nodes that succeeded keep the new config even when others fail, since nothing here rolls
        // them back.
        if (!isAllSuccess) {
            response.setMsg("error");
            response.setData(errList);
        }
        // Logged as an edit whether or not any node succeeded, and even when no node matched the
        // range.
        OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("ThreadPoolInfoProxyHandler_2", "线程池服务"), LangRes.get("ThreadPoolInfoProxyHandler_4", "修改线程池服务数据"));
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * One entry per failed node, pairing its instance id with the node's reply or the exception
     * message.
     */
    private static class ErrorMsg {
        String instanceId;
        String errorMsg;

        public ErrorMsg(String instanceId, String errorMsg) {
            this.instanceId = instanceId;
            this.errorMsg = errorMsg;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
