/*
 * Supplies the PMM single sign-on address, account and password by looking each one up in the
 * configuration store through ConfigDbHelper under its own key; nothing is cached in this class,
 * so every getter call does a fresh lookup.
 */
package kd.bos.eye.api.pmm;

import kd.bos.eye.config.custom.ConfigDbHelper;

/**
 * description: pmm配置信息
 */
public class PmmConfig {

    /**
     * 域名/ip + 端口
     * 配置值：监控管理者模块单点登录地址
     */
    private static final String PMM_URL = "monitor.pmm.url";

    /**
     * 用户名
     * 配置值: 监控管理者模块单点登录账号
     */
    private static final String PMM_USER = "monitor.pmm.user";

    /**
     * 密码
     * 配置值：监控管理者模块单点登录密码
     */
    private static final String PMM_PWD = "monitor.pmm.password";

    public static String getUrl() {
        return ConfigDbHelper.getValueByKey(PMM_URL);
    }

    public static String getUser() {
        return ConfigDbHelper.getValueByKey(PMM_USER);
    }

    public static String getPassword() {
        return ConfigDbHelper.getValueByKey(PMM_PWD);
    }
}
