/*
 * Immutable tenant summary holding the tenant id, the tenant name and a map of per-account
 * figures.
 */
package kd.bos.eye.api.dtx.entity.reporter;

import java.util.Map;

public class TenantViewDetailInfo {

    private final String tenantId;

    private final String tenantName;

    /**
     * 账套ID -> 该账套的系统指标
     */
    private final Map<String, CommonInfo> resultMap;

    /**
     * The map is kept as passed in and returned by getResultMap without copying, so changes made
     * to it stay visible through this object.
     */
    public TenantViewDetailInfo(String tenantId, String tenantName, Map<String, CommonInfo> resultMap) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        this.resultMap = resultMap;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Map<String, CommonInfo> getResultMap() {
        return resultMap;
    }
}
