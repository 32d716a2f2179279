package kd.bos.eye.util;

/**
 * 监控 URL 工具：同 EyeUrlUtils
 */
public class UrlUtils extends EyeUrlUtils {
}
