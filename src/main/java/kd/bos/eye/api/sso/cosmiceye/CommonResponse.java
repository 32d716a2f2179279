/*
 * Generic response envelope with a numeric error code, a description and an untyped data payload.
 * Because data is an Object, readers must inspect or convert it to the structure they expect.
 */
package kd.bos.eye.api.sso.cosmiceye;

/**
 * 天眼通用响应，data 为任意结构（如 promql 查询结果列表）
 */
public class CommonResponse {
    private int errcode;
    private String description;
    private Object data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
