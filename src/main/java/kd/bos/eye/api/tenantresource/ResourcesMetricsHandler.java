/*
 * Turns stored per-tenant queue metrics into chart data. The POST body is passed as a query map to
 * the storage backend, and the rows are grouped by server IP and resource and sorted by timestamp.
 * Each group yields three chart objects, for active, waiting and rejected counts, with account ids
 * shown as account names where the current environment knows them.
 */
package kd.bos.eye.api.tenantresource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.eye.api.tenantresource.entity.MetricsEnum;
import kd.bos.eye.api.tenantresource.entity.TenantMetrics;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.util.JSONUtils;

public class ResourcesMetricsHandler extends AbstractHttpHandler{

    /**
     * Chosen once at class load from the system property apm.gov.invoke.report.storage.type,
     * defaulting to the Elasticsearch value, so changing the property later does not affect this
     * handler.
     */
    private static final StorageType storageType = StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type",StorageType.ELASTICSEARCH.value()));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    private static final String SPLIT = "-";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        JSONArray array = storage.queryTenantMetrics(params);
        List<TenantMetrics> list = array.toJavaList(TenantMetrics.class);

        /**
         * 将用户id转换为名称
         */
        List<Account> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        // Maps account id to name; if two accounts share an id, the later one wins.
        Map<String, String> nameMap = new HashMap<>(accounts.size());
        accounts.forEach(a-> {

            String s = nameMap.put(a.getAccountId(), a.getAccountName());
        });
        // Groups by IP and then by resource name, and sorts each inner list ascending by timestamp
        // so that series values and x-axis labels are added in time order.
        Map<String, Map<String, List<TenantMetrics>>> collect =
                list.stream().collect(Collectors.groupingBy(TenantMetrics::getIp,
                        Collectors.groupingBy(TenantMetrics::getResourceName,
                                Collectors.collectingAndThen(Collectors.toList(), l -> l.stream()
                                        .sorted(Comparator.comparing(TenantMetrics::getTimestamp))
                                        .collect(Collectors.toList())))));
        JSONObject retData = new JSONObject();
        for (Map.Entry<String, Map<String, List<TenantMetrics>>> ipEntry : collect.entrySet()) {
            String ip = ipEntry.getKey();
            Map<String, List<TenantMetrics>> resources = ipEntry.getValue();
            for (Map.Entry<String, List<TenantMetrics>> resourceEntry : resources.entrySet()) {
                String resource = resourceEntry.getKey();
                List<TenantMetrics> data = resourceEntry.getValue();
                // Starts empty and takes a record's app name until it is no longer the empty
                // string, so normally the earliest record in the group names the charts.
                String appName =  "";
                List<String> legends = new ArrayList<>(16);
                //数据体
                Map<String, List<Integer>> activeTenantData = new HashMap<>(6);
                Map<String, List<Integer>> waitingTenantData = new HashMap<>(6);
                Map<String, List<Integer>> rejectedTenantData = new HashMap<>(6);
                List<String> xData = new ArrayList<>(16);
                for (TenantMetrics tenantMetrics : data) {
                    if ("".equals(appName)) {
                        appName = tenantMetrics.getAppName();
                    }
                    String accountId = tenantMetrics.getAccountId();
                    // Ids that are missing from the account map are shown as the raw id.
                    String name = nameMap.containsKey(accountId) ? nameMap.get(accountId) : accountId;
                    // Legends and x-axis labels are kept unique in first-seen order; contains on a
                    // list is a linear scan.
                    if (!legends.contains(name)) {
                        legends.add(name);
                    }
                    if (!xData.contains(tenantMetrics.getxAxis())) {
                        xData.add(tenantMetrics.getxAxis());
                    }
                    // Each legend name gets its own list per metric, filled in timestamp order.
                    // For example, rows for A at x1, B at x1 and A at x2 give xAxis [x1, x2],
                    // legendData [A, B] and active values {A: [a1, a2], B: [b1]}.
                    List<Integer> aData = activeTenantData.computeIfAbsent(name, (k) -> new ArrayList<>(16));
                    aData.add(tenantMetrics.getActive());
                    List<Integer> wData = waitingTenantData.computeIfAbsent(name, (k) -> new ArrayList<>(16));
                    wData.add(tenantMetrics.getWaiting());
                    List<Integer> rData = rejectedTenantData.computeIfAbsent(name, (k) -> new ArrayList<>(16));
                    rData.add(tenantMetrics.getRejected());
                }
                JSONObject activeData = new JSONObject();
                String activeTitle = appName + SPLIT + ip + SPLIT + resource
                        + SPLIT + MetricsEnum.ACTIVE.getDes();
                activeData.put("name", activeTitle);
                activeData.put("xAxis", xData);
                activeData.put("legendData", legends);
                activeData.put("yAxis", activeTenantData);
                JSONObject waitingData = new JSONObject();
                String waitingTitle = appName + SPLIT + ip + SPLIT + resource
                        + SPLIT + MetricsEnum.WAITING.getDes();
                waitingData.put("name", waitingTitle);
                waitingData.put("xAxis", xData);
                waitingData.put("legendData", legends);
                waitingData.put("yAxis", waitingTenantData);
                JSONObject rejectedData = new JSONObject();
                String rejectedTitle = appName + SPLIT + ip + SPLIT + resource
                        + SPLIT + MetricsEnum.REJECTED.getDes();
                rejectedData.put("name", rejectedTitle);
                rejectedData.put("xAxis", xData);
                rejectedData.put("legendData", legends);
                rejectedData.put("yAxis", rejectedTenantData);
                // Keys have the form ip-resource-label and leave out the app name, giving three
                // entries per IP and resource pair.
                String activeKey = ip + SPLIT + resource + SPLIT + MetricsEnum.ACTIVE.getLabel();
                retData.put(activeKey, activeData);
                String waitingKey = ip + SPLIT + resource + SPLIT + MetricsEnum.WAITING.getLabel();
                retData.put(waitingKey, waitingData);
                String rejectedKey = ip + SPLIT + resource + SPLIT + MetricsEnum.REJECTED.getLabel();
                retData.put(rejectedKey, rejectedData);
            }
        }
        // Code 0 is set with no message. An empty query result yields an empty data object.
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

}
