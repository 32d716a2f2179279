// Stand-in for the platform's kd.bos.resource.balancer.quota.TenantWeightManage: holds each account's weight, priority and
// queue size per resource, (re)loaded from the TenantConfigDao found through java.util.ServiceLoader.
package kd.bos.resource.balancer.quota;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.resource.balancer.quota.config.TenantConfigDao;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;

public class TenantWeightManage {

    private static volatile TenantConfigDao dao;

    private static final Map<String, TenantConfigInfo> WEIGHTS = new ConcurrentHashMap<>();

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }

    public static synchronized void reInitWeight() {
        if (dao == null) {
            dao = ServiceLoader.load(TenantConfigDao.class).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no TenantConfigDao"));
        }
        dao.initCache();
        WEIGHTS.clear();
        for (String resourceName : ResourceConfigManage.getAllResourceList()) {
            for (Account account : getAllAccountsOfCurrentEnv()) {
                WEIGHTS.put(resourceName + account.getAccountId(), dao.getTenantConfig(resourceName, account.getAccountId()));
            }
        }
    }

    /** The settings the balancer holds for an account's share of a resource (null before the first reInitWeight). */
    public static TenantConfigInfo getTenantConfig(String resourceName, String accountId) {
        return WEIGHTS.get(resourceName + accountId);
    }
}
