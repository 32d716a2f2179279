package kd.bos.eye.util;

/**
 * 加载 classpath 模板：同 kd.bos.eye.api.log.old.TemplateUtil
 */
public class TemplateUtil extends kd.bos.eye.api.log.old.TemplateUtil {
}
