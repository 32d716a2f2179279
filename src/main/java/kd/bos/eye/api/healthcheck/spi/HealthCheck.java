/*
 * Contract for one health check, reporting its outcome as a result list.
 */
package kd.bos.eye.api.healthcheck.spi;

import java.util.List;

/**
 * 健康检查
 */
public interface HealthCheck {

    List<CheckResult> check();
}
