/*
 * Holds one dashboard: title, background image, home flag, layout and widgets as strings, remark,
 * timestamps, style and level. DashboardHelper builds these from the preset dashboard.json and
 * inserts id, title, background image, home flag, layout, widgets, remark and style. The database
 * fills both timestamps, and level is not among the inserted values.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * 监控大盘
 */
public class Dashboard {

    private String id;
    private String title;
    private String bgImg;
    private String layout;
    private String widgets;
    /**
     * A primitive boolean, so a dashboard without a home flag in its JSON reads as false.
     */
    private boolean home;
    private String remark;
    private String created;
    private String updated;
    private String dashboardStyle;
    private String level;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBgImg() {
        return bgImg;
    }

    public void setBgImg(String bgImg) {
        this.bgImg = bgImg;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getWidgets() {
        return widgets;
    }

    public void setWidgets(String widgets) {
        this.widgets = widgets;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getDashboardStyle() {
        return dashboardStyle;
    }

    public void setDashboardStyle(String dashboardStyle) {
        this.dashboardStyle = dashboardStyle;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
