/*
 * Serves the read side of the tenant resource settings, chosen by the dataType query parameter. It
 * returns per-resource tenant configs with each tenant's share of the total weight, default tenant
 * weights with their shares, or the default queue config of each resource. Each branch combines
 * the account list from TenantWeightManage with values loaded through the shared DAO. Every reply
 * is a JSON ApiResponse whose data holds dataList and, for per-resource queries, resourceList.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.quota.ResourceConfigManage;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class TenantConfigHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(TenantConfigHandler.class);

    /**
     * One DAO per handler instance, reused across requests.
     */
    private TenantConfigMonitorDao dao = new TenantConfigMonitorDao();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        String resourceName = params.get("resourceName");
        String dataType = params.get("dataType");
        ApiResponse response = new ApiResponse();
        response.setMsg("success");
        response.setCode(0);
        Map<String, Object> data = new HashMap<>(2);
        Object obj = null;

        // Any other dataType leaves dataList null with code 0. An exception also leaves it null
        // but sets code -1 and the message.
        try {
            if ("1".equals(dataType)) {
                List<String> resourceList = ResourceConfigManage.getAllResourceList();
                // Without a resourceName the first resource is used. An empty resource list makes
                // get(0) throw, which is reported as code -1.
                resourceName = StringUtils.isEmpty(resourceName) ? resourceList.get(0) : resourceName;
                obj = getTenantConfigInfoList(resourceName);
                data.put("resourceList", resourceList);
            } else if ("2".equals(dataType)) {
                obj = getDefaultTenantConfigInfoList();
            } else if ("3".equals(dataType)) {
                obj = getDefaultResourceQueueConfigList();
            }
        } catch (Exception e) {
            LOGGER.error(e);
            response.setMsg("fail to query:" + e.getMessage());
            response.setCode(-1);
        }
        data.put("dataList", obj);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }

    public List<TenantConfigInfo> getTenantConfigInfoList(String resourceName) {
        List<Account> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        List<TenantConfigInfo> tenants = new ArrayList<>(16);
        ResourceQueueConfig resourceQueueConfig = dao.getResourceQueueConfig(resourceName);
        int totalWeight = 0;
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            TenantConfigInfo tenantConfigInfo = dao.getTenantConfigFromDB(resourceName, accountId);
            TenantWeightPriority defaultTenant = dao.getTenantWeightPriority(accountId);
            // No stored row means there is no override for this resource. Weight and max queue
            // size become -1, so the base values set below apply.
            if (tenantConfigInfo == null) {
                tenantConfigInfo = new TenantConfigInfo(resourceName, accountId);
                tenantConfigInfo.setWeight(-1);
                tenantConfigInfo.setMaxQueueSize(-1);
            }
            tenantConfigInfo.setTenantId(account.getTenantId());
            tenantConfigInfo.setAccountName(account.getAccountName());
            tenantConfigInfo.setPriority(defaultTenant.getPriority());
            tenantConfigInfo.setBaseWeight(defaultTenant.getWeight());
            tenantConfigInfo.setBaseQueueSize(resourceQueueConfig.getMaxQueueSize());
            // The effective weight is the tenant's own weight when positive, otherwise its default
            // weight, and the total sums these effective values.
            if(tenantConfigInfo.getWeight() <= 0){
                totalWeight+=tenantConfigInfo.getBaseWeight();
            }else{
                totalWeight+=tenantConfigInfo.getWeight();
            }

            tenants.add(tenantConfigInfo);
        }
        for(TenantConfigInfo tenant:tenants){
            int weight = tenant.getWeight() <= 0 ? tenant.getBaseWeight() : tenant.getWeight();
            // The share is a whole percent, truncated. Effective weights 1 and 2 give a total of 3
            // and shares of 33 and 66, so shares can add up to less than 100.
            int proportion = (int) (100 * weight) / totalWeight;
            tenant.setProportion(proportion);
        }
        return tenants;
    }

    public List<TenantWeightPriority> getDefaultTenantConfigInfoList() {
        List<Account> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        List<TenantWeightPriority> tenants = new ArrayList<>(16);
        int totalWeight = 0;
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            // Holds only the default weight and priority; the account name and tenant id are
            // copied onto it before it is returned.
            TenantWeightPriority newOne = dao.getTenantWeightPriority(accountId);
            newOne.setAccountName(account.getAccountName());
            newOne.setTenantId(account.getTenantId());
            totalWeight += newOne.getWeight();
            tenants.add(newOne);
        }

        for (TenantWeightPriority tenant : tenants) {
            // Uses the same truncated percent as above. If accounts exist but their weights sum to
            // zero, the division throws ArithmeticException and handle0 answers with code -1.
            int proportion = 100 * tenant.getWeight() / totalWeight;
            tenant.setProportion(proportion);
        }
        return tenants;
    }

    public List<ResourceQueueConfig> getDefaultResourceQueueConfigList() {
        List<String> resourceList = ResourceConfigManage.getAllResourceList();
        List<ResourceQueueConfig> configs = new ArrayList<>(6);
        // One lookup per resource, in the order ResourceConfigManage lists them.
        for (String r : resourceList) {
            ResourceQueueConfig newConfig = dao.getResourceQueueConfig(r);
            configs.add(newConfig);
        }
        return configs;
    }

}
