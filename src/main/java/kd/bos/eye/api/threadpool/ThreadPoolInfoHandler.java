/*
 * Returns this node's thread pools as a JSON array. Each ThreadPoolInfo from ThreadPoolHelper is
 * stamped with the local app name and host IP before serialization, so entries stay identifiable
 * once merged with other nodes' lists.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.util.JSONUtils;

public class ThreadPoolInfoHandler extends AbstractHttpHandler {
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        List<ThreadPoolInfo> threadInfo = ThreadPoolHelper.getAllThreadPoolInfo();
        // Node info is read once and shared by every entry.
        EyeNodeInfo nodeInfo = EyeConfig.getNodeInfo();
        threadInfo.forEach(p -> {
            p.setAppName(nodeInfo.getAppName());
            String ipPort = nodeInfo.getHostIp();
            p.setIpPort(ipPort);
        });
        writeJson(JSONUtils.toString(threadInfo), exchange);
    }
}
