/*
 * Handler base that computes its own inner URL at construction by appending the given context path
 * to the node's monitor URL from getMonitorUrl(false). Subclasses read it through
 * getInnerHandlerUrl.
 */
package kd.bos.eye.httpserver;

import kd.bos.eye.config.EyeConfig;

/**
 * 内部请求处理的基类
 *
 */
public abstract class InnerHandler  extends AbstractHttpHandler {

    private String innerHandlerUrl;

    /**
     * @param context 处理器的上下文路径，拼接在内部监控地址之后
     */
    public InnerHandler(String context) {
        String innerMonitorUrl = EyeConfig.getNodeInfo().getMonitorUrl(false);
        this.innerHandlerUrl = innerMonitorUrl + context;
    }

    public String getInnerHandlerUrl() {
        return innerHandlerUrl;
    }
}
