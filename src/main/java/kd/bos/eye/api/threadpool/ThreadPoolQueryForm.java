/*
 * Holds the filters parsed from the posted JSON for ThreadPoolInfoProxyHandler's cluster-wide
 * thread pool query.
 */
package kd.bos.eye.api.threadpool;

public class ThreadPoolQueryForm {
    /**
     * region is compared against each pool's cloudId. ipPort must be non-null because it is used
     * as a substring of each node's host IP, while the other filters are ignored when empty.
     */
    private String region;
    private String appName;
    private String ipPort;
    private String threadPoolName;
    private String cloudId;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId){
        this.cloudId = cloudId;
    }
}
