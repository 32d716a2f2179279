package kd.bos.eye.api.dashboard.metrics.entity;

import kd.bos.eye.api.dashboard.es.AbstractEsCondition;

/**
 * 熔断限流指标查询条件
 */
public class ArmorCondition extends AbstractEsCondition {

    private String appName;
    private String instanceId;
    private String ip;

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
}
