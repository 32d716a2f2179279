// Stand-in for the platform's kd.bos.resource.balancer.quota.config.TenantConfigDao: the SPI the resource balancer reads
// each account's weight, priority and queue settings of a resource from (found through java.util.ServiceLoader).
package kd.bos.resource.balancer.quota.config;

public interface TenantConfigDao {

    TenantConfigInfo getTenantConfig(String resourceName, String accountId);

    void initCache();
}
