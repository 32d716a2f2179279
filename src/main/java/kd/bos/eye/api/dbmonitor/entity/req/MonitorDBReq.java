/*
 * Carries one monitoring-database configuration posted by the front end, plus the operation the
 * caller wants performed with it.
 */
package kd.bos.eye.api.dbmonitor.entity.req;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

public class MonitorDBReq extends MonitorDB{

    /**
     * Operation selector that DataBaseManageHandler compares against "query", "edit" and
     * "testSqlSnapshot".
     */
    private String operation;

    public MonitorDBReq() {
    }

    public MonitorDBReq(String type, String address, String account, String psd, String jdbcDriver, String sysDBName) {
        super(type, address, account, psd, jdbcDriver, sysDBName);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
