/*
 * Validates an account and plain secret against system properties, using the health-check pair or,
 * key by key, the admin fallback.
 */
package kd.bos.eye.api.healthcheck.spi;

import kd.bos.encrypt.Encrypters;

/**
 * 外部系统（健康检查、prometheus采集、单点登录）访问监控的账号：monitor.healthcheck.account / monitor.healthcheck.secret，
 * 未配置时为监控管理员账号 monitor.user / monitor.password
 */
public class HealthCheckConfig {

    public static boolean checkAuth(String account, String plainSecret) {
        String configAccount = System.getProperty("monitor.healthcheck.account", System.getProperty("monitor.user"));
        String configSecret = System.getProperty("monitor.healthcheck.secret", System.getProperty("monitor.password"));
        // If either property is missing the result is false. The stored secret passes through
        // Encrypters.decode before the exact comparison.
        return configAccount != null && configSecret != null
                && configAccount.equals(account) && Encrypters.decode(configSecret).equals(plainSecret);
    }
}
