// Stand-in for the platform's kd.bos.mservice.monitor.ServiceInfo: one service instance of the cluster, read from the node registry's JSON.
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private String appName;
    private String instanceId;
    private String ip;
    private String monitorPort;
    private String hostMonitorPort;
    private int rpcPort;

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

    public int getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(int rpcPort) {
        this.rpcPort = rpcPort;
    }
}
