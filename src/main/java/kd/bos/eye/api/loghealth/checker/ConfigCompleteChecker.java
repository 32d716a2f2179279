/*
 * Builds a configuration check result that stays CORRECT unless the log config cannot be read or
 * lacks a kafka appender, and returns the config with its passwords masked.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.List;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.result.ConfigCheckResult;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 日志配置检查器
 */
public class ConfigCompleteChecker {

    public static ConfigCheckResult check() {
        ConfigCheckResult configCheckResult = new ConfigCheckResult();

        configCheckResult.setConfigStatus(ConfigStatus.CORRECT);
        configCheckResult.setMessage(ConfigStatus.CORRECT.getDesc());

        // Stays null if getLogConfig throws IllegalConfigException; the result then carries the
        // exception message and a null config.
        LogConfig logConfig = null;
        try {
            logConfig = LogConfigFactory.getLogConfig();
            //检查是否配置kafka输出
            if (!isConfigedKafkaOutput(logConfig)) {
                configCheckResult.setConfigStatus(ConfigStatus.ERROR);
                configCheckResult.setMessage(LangRes.get("ConfigCompleteChecker_0", "The log configuration item [log.config] does not have the configuration for writing logs to Kafka"));
            }

        } catch (IllegalConfigException illegalConfigException) {
            configCheckResult.setConfigStatus(ConfigStatus.ERROR);
            configCheckResult.setMessage(illegalConfigException.getMessage());
        }

        // The passwords are overwritten on the config object before it is attached, so the result
        // carries "******" instead of the real values.
        if (logConfig != null) {
            logConfig.getLogEsConfig().setPassword("******");
            logConfig.getLogEsConfig().setCertPassword("******");
            logConfig.getLogstashConfig().setPassword("******");
        }

        configCheckResult.setLogConfig(logConfig);
        return configCheckResult;
    }

    private static boolean isConfigedKafkaOutput(LogConfig logConfig) {
        List<String> appenders = logConfig.getAppenders();
        // Exact, case-sensitive match on the appender name "kafka".
        return appenders.contains("kafka");
    }

}
