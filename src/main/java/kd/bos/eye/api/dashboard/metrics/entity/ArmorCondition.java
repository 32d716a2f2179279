/*
 * Search condition for circuit-breaker and rate-limit metrics that narrows the base ES condition
 * by application name, instance id and IP.
 */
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

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }
}
