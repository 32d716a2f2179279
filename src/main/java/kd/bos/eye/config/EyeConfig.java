/*
 * Describes the local node and lists the cluster's nodes for the eye module. getNodeInfo builds a
 * fresh record from the current instance on every call. getSortedNodeList returns a new list built
 * from the cluster utility's sorted nodes, so callers may change it freely.
 */
package kd.bos.eye.config;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.instance.Instance;

/**
 * 本节点配置与集群节点列表
 */
public class EyeConfig {

    /**
     * 配置的 eye 端口（EYE_HTTP_PORT），未配置为 null
     */
    public static String getEyePort() {
        return System.getProperty("EYE_HTTP_PORT");
    }

    /**
     * 本节点
     */
    public static EyeNodeInfo getNodeInfo() {
        EyeNodeInfo nodeInfo = new EyeNodeInfo();
        nodeInfo.setAppName(Instance.getAppName());
        nodeInfo.setInstanceId(Instance.getInstanceId());
        nodeInfo.setIp(Instance.getIp());
        // The host ip and host monitor port get the same values as the ip and monitor port, so
        // this node's host address equals its own address.
        nodeInfo.setHostIp(Instance.getIp());
        nodeInfo.setMonitorPort(Instance.getMonitorPort());
        nodeInfo.setHostMonitorPort(Instance.getMonitorPort());
        // The start time is the JVM start in epoch milliseconds, taken from the runtime MXBean.
        nodeInfo.setStartTimestamp(ManagementFactory.getRuntimeMXBean().getStartTime());
        return nodeInfo;
    }

    /**
     * 集群所有节点，按启动时间排序
     */
    public static List<EyeNodeInfo> getSortedNodeList() {
        return new ArrayList<>(ClusterUtils.getSortedNodeInfos());
    }
}
