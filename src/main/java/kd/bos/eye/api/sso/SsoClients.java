package kd.bos.eye.api.sso;

/**
 * 支持的第三方单点登录客户端，name 与 /eye/sso/login 的 client 参数及 eye.sso.&lt;client&gt;.* 配置一致
 */
public enum SsoClients {
    COSMICEYE("cosmiceye");

    private final String name;

    SsoClients(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
