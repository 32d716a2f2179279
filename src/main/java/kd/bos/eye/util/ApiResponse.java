/*
 * Generic reply envelope whose payload type T is chosen by the caller; msg and data stay null
 * until they are set.
 */
package kd.bos.eye.util;

/**
 * 接口统一返回结构 {code, msg, data}，code 默认 0（成功）
 */
public class ApiResponse<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
