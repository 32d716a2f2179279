package kd.bos.eye.api.sso.components;

/**
 * Callers compare the result with "ok" by equals, so success must return exactly that string.
 */
public interface IComponentStatusChecker {
    /**
     * 判断组件是否正常
     *
     * @param type 组件类型,如redis,kafka等
     * @return 如果正常,返回"ok",否则返回异常的具体信息
     */
    String check(String type, String ip, int port);
}
