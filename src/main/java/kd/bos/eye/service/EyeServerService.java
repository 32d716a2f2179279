/*
 * Maintains the cluster's node registry. registerNode publishes this node's details as JSON under
 * its instance id and then registers the module's configuration hooks, and getAllNodes reads every
 * published entry back as a NodeInfo. A registration failure is rethrown as IllegalStateException.
 * An unreadable registry is only logged and yields whatever nodes were parsed before the error.
 */
package kd.bos.eye.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.thread.ThreadDumpParamHook;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHook;
import kd.bos.eye.config.EyeConfig;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 集群节点注册表：每个eye进程启动时注册本节点，并列出所有节点
 */
public class EyeServerService {
    private static final Log log = LogFactory.getLog(EyeServerService.class);

    /**
     * 启动时调用：把本节点（应用、实例、ip、监控端口、启动时间）注册到节点注册表，并注册本模块的统一配置钩子
     */
    public static void registerNode() {
        EyeNodeInfo node = EyeConfig.getNodeInfo();
        try {
            ClusterInstances.register(Instance.getInstanceId(), JSONUtils.toString(node));
        } catch (Exception e) {
            throw new IllegalStateException("register node " + Instance.getInstanceId() + " failed: " + e.getMessage(), e);
        }
        log.info("node registered: " + node.getInstanceId() + " " + node.getMonitorUrl(false));

        // The hooks are registered only after registration succeeds, because a failure above
        // throws before reaching them.
        ThreadDumpParamHook.registerHook();
        ThreadPoolInfoHook.registerHook();
        TopoHandler.TopoAnalysisConfigHook.registerHook();
    }

    public static ArrayList<NodeInfo> getAllNodes() {
        ArrayList<NodeInfo> list = new ArrayList<>();
        try {
            // One unparsable entry ends the loop, so the entries after it are missing from the
            // result.
            for (String json : ClusterInstances.getAllOriginNodesString().values()) {
                list.add(JSONUtils.cast(json, NodeInfo.class, true));
            }
        } catch (Exception e) {
            log.error("node registry unreadable", e);
        }
        return list;
    }

    public static List<EyeNodeInfo> getAllEyeNodes() {
        // Returns each NodeInfo as an EyeNodeInfo in a new list, which the broadcast helper walks
        // to reach other nodes.
        return new ArrayList<>(getAllNodes());
    }
}
