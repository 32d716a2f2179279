/*
 * Health check result built fluently: buildStatus and buildMsg each set one field and return the
 * same object, so the calls can be chained.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 健康检查结果：status 0 正常，1 警告，-1 异常（子类字段按字段读写JSON）
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CheckResult {
    /**
     * Until set, status reads 0 and msg reads null.
     */
    private int status;
    private String msg;

    public CheckResult buildStatus(int status) {
        this.status = status;
        return this;
    }

    public CheckResult buildMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
