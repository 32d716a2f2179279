/*
 * Plain bean describing one cluster node. It holds the application and instance identity, two
 * address and port pairs for reaching the node's monitor service, a gateway flag and a start
 * timestamp. getMonitorUrl is the only derived value and picks one of the two pairs.
 */
package kd.bos.eye.api.appinfo;

/**
 * 集群节点信息（节点注册中心中的一项）
 */
public class EyeNodeInfo {

    private String appName;
    private String instanceId;
    private String ip;
    private String hostIp;
    /**
     * Kept as a string; APILinkHandler parses it with Integer.parseInt before calling the node.
     */
    private String monitorPort;
    private String hostMonitorPort;
    private boolean gateWay;
    private long startTimestamp;

    /**
     * 节点监控服务地址（不以 / 结尾）：outer=false 为节点自身 ip 与端口，true 为宿主机（容器映射）ip 与端口
     */
    public String getMonitorUrl(boolean outer) {
        return outer ? "http://" + hostIp + ":" + hostMonitorPort : "http://" + ip + ":" + monitorPort;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public String getHostMonitorPort() {
        return hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public boolean isGateWay() {
        return gateWay;
    }

    public void setGateWay(boolean gateWay) {
        this.gateWay = gateWay;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
