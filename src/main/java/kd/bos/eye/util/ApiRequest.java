package kd.bos.eye.util;

/**
 * 接口请求参数基类
 */
public class ApiRequest {
}
