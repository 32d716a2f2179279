/*
 * Holds seven boxed counters for a report: a total, then success, rollback and exception counts,
 * and three repair counts. Each field starts as null and changes only through its setter, so a
 * caller can tell an unset count from a zero.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class CommonInfo {
    /**
     * Boxed Integer rather than int, so getTotal returns null when no setter has run, and unboxing
     * that null into an int throws NullPointerException.
     */
    private Integer total;

    private Integer success;

    private Integer rollback;

    private Integer exception;

    private Integer autoRepair;

    private Integer manualRepair;

    private Integer notRepair;

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public Integer getRollback() {
        return rollback;
    }

    public void setRollback(Integer rollback) {
        this.rollback = rollback;
    }

    public Integer getException() {
        return exception;
    }

    public void setException(Integer exception) {
        this.exception = exception;
    }

    public Integer getAutoRepair() {
        return autoRepair;
    }

    public void setAutoRepair(Integer autoRepair) {
        this.autoRepair = autoRepair;
    }

    public Integer getManualRepair() {
        return manualRepair;
    }

    public void setManualRepair(Integer manualRepair) {
        this.manualRepair = manualRepair;
    }

    public Integer getNotRepair() {
        return notRepair;
    }

    public void setNotRepair(Integer notRepair) {
        this.notRepair = notRepair;
    }

}
