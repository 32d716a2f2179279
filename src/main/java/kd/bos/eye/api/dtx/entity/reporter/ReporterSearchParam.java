/*
 * Bundles the filters of a report query: tenant, account, scene, a numeric type, a date range, the
 * report kind, a data type and an xid. The handlers fill it from a posted JSON body and pass it on
 * to DAO lookups. copyFromReporterSearchParam builds a second instance whose scalar fields can be
 * changed without touching the original.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class ReporterSearchParam {
    private String tenantId;
    private String accountId;
    private String sceneId;
    private Integer type;
    /**
     * No length or format is enforced here, and the getter returns this same array, so a caller
     * that edits an element also changes this object.
     */
    private String[] dateRange;

    /**
     * DateRangeHandler treats only the exact, case-sensitive value realTime as real-time. Null or
     * any other string selects the archive range.
     */
    private String reporterType; //realTime or not

    private String dataType;

    private String xid;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String[] getDateRange() {
        return dateRange;
    }

    public void setDateRange(String[] dateRange) {
        this.dateRange = dateRange;
    }

    public String getReporterType() {
        return reporterType;
    }

    public void setReporterType(String reporterType) {
        this.reporterType = reporterType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    /**
     * Copies all eight fields through getters and setters. The String and Integer values are
     * immutable, but dateRange is copied by reference, so both instances share one array. A null
     * argument throws NullPointerException at the first getter.
     */
    public static ReporterSearchParam copyFromReporterSearchParam(ReporterSearchParam reporterSearchParam) {
        ReporterSearchParam newReporterSearchParam = new ReporterSearchParam();
        newReporterSearchParam.setXid(reporterSearchParam.getXid());
        newReporterSearchParam.setType(reporterSearchParam.getType());
        newReporterSearchParam.setDataType(reporterSearchParam.getDataType());
        newReporterSearchParam.setDateRange(reporterSearchParam.getDateRange());
        newReporterSearchParam.setReporterType(reporterSearchParam.getReporterType());
        newReporterSearchParam.setSceneId(reporterSearchParam.getSceneId());
        newReporterSearchParam.setTenantId(reporterSearchParam.getTenantId());
        newReporterSearchParam.setAccountId(reporterSearchParam.getAccountId());
        return newReporterSearchParam;
    }
}
