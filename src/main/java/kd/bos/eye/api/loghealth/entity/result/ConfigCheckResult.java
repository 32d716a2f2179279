/*
 * Reports the outcome of a log configuration check: a status value, a readable message and the
 * configuration that was examined, all null until set.
 */
package kd.bos.eye.api.loghealth.entity.result;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;

public class ConfigCheckResult {
    private ConfigStatus configStatus;
    private String message;
    /**
     * Nothing here requires this to be set, so a result may carry only a status and a message.
     */
    private LogConfig logConfig;

    public ConfigStatus getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(ConfigStatus configStatus) {
        this.configStatus = configStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
    }
}
