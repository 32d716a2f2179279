/*
 * A plain bean that holds a home value and a search keyword, with getters and setters and no other
 * logic.
 */
package kd.bos.eye.api.dashboard.vo;

public class QueryDashboardParam {
    private String home;
    private String keyWord;

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
