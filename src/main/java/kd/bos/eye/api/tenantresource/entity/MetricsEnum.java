/*
 * Names the three tenant metric series, active, waiting and rejected, each with a label used as
 * legend and series key and a description; getDesByLabel scans every constant and returns null
 * when no label matches.
 */
package kd.bos.eye.api.tenantresource.entity;

public enum MetricsEnum {

    ACTIVE("active", "active"),
    WAITING("waiting", "waiting"),
    REJECTED("rejected", "rejected");

    private String label;
    private String des;

    MetricsEnum(String label, String des) {
        this.label = label;
        this.des = des;
    }

    public static String getDesByLabel(String label) {
        for (MetricsEnum metricsEnum : values()) {
            if (metricsEnum.label.equals(label)) {
                return metricsEnum.des;
            }
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public String getDes() {
        return des;
    }
}
