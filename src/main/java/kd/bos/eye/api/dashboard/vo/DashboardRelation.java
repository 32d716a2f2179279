/*
 * Links a dashboard to an owner with a sort position, and also says whether that link is added or
 * removed.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * 大盘关联关系, type为1表示新增关联关系, 否则删除
 */
public class DashboardRelation {

    private String id;
    private String owner;
    private String dashboardId;
    /**
     * sort and type are primitives, so absent values read as 0, and type 0 falls into the delete
     * case because only 1 means add.
     */
    private int sort;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
