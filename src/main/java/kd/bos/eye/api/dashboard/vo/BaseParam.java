/*
 * Request parameters for widget queries: an id and a search keyword.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * 微件查询参数
 */
public class BaseParam {

    private String id;
    private String keyword;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
