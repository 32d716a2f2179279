/*
 * Carries one service instance's health-check outcome: the app name and instance id, added to the
 * status and message that CheckResult holds. Static factories build it through chained setters.
 * success, warn and error fix the status at 0, 1 and -1. ofResult takes any status and picks the
 * message prefix from it.
 */
package kd.bos.eye.api.healthcheck.spi.service;

import kd.bos.eye.api.healthcheck.spi.CheckResult;

/**
 * @description: 结果
 */
public class ServiceCheckResult extends CheckResult {
    private String instance;
    private String appName;

    public String getInstance() {
        return instance;
    }

    public ServiceCheckResult buildInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ServiceCheckResult buildAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /**
     * Unlike ofResult with status 0, the message here is exactly "[SUCCESS]" with no text after
     * it.
     */
    public static CheckResult success(String appName, String instance) {
        return new ServiceCheckResult()
                .buildAppName(appName)
                .buildInstance(instance)
                .buildStatus(0)
                .buildMsg("[SUCCESS]");
    }

    public static CheckResult warn(String appName, String instance, String msg) {
        return new ServiceCheckResult()
                .buildAppName(appName)
                .buildInstance(instance)
                .buildStatus(1)
                .buildMsg("[WARN] " + msg);
    }

    public static CheckResult error(String appName, String instance, String msg) {
        return new ServiceCheckResult()
                .buildAppName(appName)
                .buildInstance(instance)
                .buildStatus(-1)
                .buildMsg("[ERROR] " + msg);
    }

    /**
     * The prefix depends only on status, which is stored unchanged. For example, 0 gives
     * "[SUCCESS] msg", 1 gives "[WARN] msg", and any other value, such as -1 or 5, gives "[ERROR]
     * msg".
     */
    public static CheckResult ofResult(String appName, String instance, String msg, int status) {
        CheckResult checkResult = new ServiceCheckResult()
                .buildAppName(appName)
                .buildInstance(instance)
                .buildStatus(status);
        if (status == 0) {
            return checkResult.buildMsg("[SUCCESS] " + msg);
        } else if (status == 1) {
            return checkResult.buildMsg("[WARN] " + msg);
        } else {
            return checkResult.buildMsg("[ERROR] " + msg);
        }
    }
}
