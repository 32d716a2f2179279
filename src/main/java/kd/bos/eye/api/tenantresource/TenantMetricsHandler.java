/*
 * Serves a POST endpoint that turns stored tenant resource metrics into chart data. handle0 passes
 * the posted JSON filter to storage and groups the returned rows by ip, account and resource, each
 * group in timestamp order. It maps account ids to names for the current environment, then builds
 * one chart object per group: a title, x-axis labels, three legend entries and the active, waiting
 * and rejected series. The chart objects are written as one JSON response with code 0.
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

public class TenantMetricsHandler extends AbstractHttpHandler {

    /**
     * The backend is chosen once, when the class loads, from a system property that defaults to
     * Elasticsearch; because the field is static final, later changes to the property are not
     * seen.
     */
    private static final StorageType storageType = StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));

    private static final Storage storage = StorageFactory.getStorage(storageType);

    /**
     * Joins the parts of the group key and the title; the key is split on it again to find the
     * account id.
     */
    private static final String SPLIT = "-";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        JSONArray array = storage.queryTenantMetrics(params);
        List<TenantMetrics> list = array.toJavaList(TenantMetrics.class);
        // The key is ip-accountId-resourceName. Each group is sorted by ascending timestamp, so
        // the x-axis and series lists built below run in time order. groupingBy creates a key only
        // for rows it has seen, so no group is empty.
        Map<String, List<TenantMetrics>> groupedAndSorted = list.stream()
                .collect(Collectors.groupingBy(tenantMetrics -> tenantMetrics.getIp() + SPLIT + tenantMetrics.getAccountId() +
                        SPLIT + tenantMetrics.getResourceName(), Collectors.collectingAndThen(Collectors.toList(), l -> l.stream()
                        .sorted(Comparator.comparing(TenantMetrics::getTimestamp))
                        .collect(Collectors.toList()))));

        List<Account> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        // Maps account id to display name. With duplicate ids the later account's name wins,
        // because put overwrites.
        Map<String, String> nameMap = new HashMap<>(accounts.size());
        accounts.forEach(account -> {
            String previousName = nameMap.put(account.getAccountId(), account.getAccountName());
        });

        JSONObject retData = new JSONObject();
        for (Map.Entry<String, List<TenantMetrics>> groupEntry : groupedAndSorted.entrySet()) {
            String id = groupEntry.getKey();
            List<TenantMetrics> metrics = groupEntry.getValue();

            String appName = "";
            // The legend order is fixed as active, waiting, rejected, whatever the data holds.
            List<String> legends = new ArrayList<>(3);
            legends.add(MetricsEnum.ACTIVE.getLabel());
            legends.add(MetricsEnum.WAITING.getLabel());
            legends.add(MetricsEnum.REJECTED.getLabel());

            // Series are keyed by metric label. Each list grows in step with xData, so index i of
            // every series belongs to the i-th x-axis label.
            Map<String, List<Integer>> yData = new HashMap<>(6);
            List<String> xData = new ArrayList<>(16);
            for (TenantMetrics tenantMetrics : metrics) {
                // Keeps the first row's app name unless it is the empty string, in which case the
                // next row is tried.
                if ("".equals(appName)) {
                    appName = tenantMetrics.getAppName();
                }
                xData.add(tenantMetrics.getxAxis());
                List<Integer> aData = yData.computeIfAbsent(MetricsEnum.ACTIVE.getLabel(), k -> new ArrayList<>(16));
                aData.add(tenantMetrics.getActive());
                List<Integer> wData = yData.computeIfAbsent(MetricsEnum.WAITING.getLabel(), k -> new ArrayList<>(16));
                wData.add(tenantMetrics.getWaiting());
                List<Integer> rData = yData.computeIfAbsent(MetricsEnum.REJECTED.getLabel(), k -> new ArrayList<>(16));
                rData.add(tenantMetrics.getRejected());
            }

            JSONObject data = new JSONObject();
            String[] sp = id.split(SPLIT);
            String accountId = sp.length > 1 ? sp[1] : sp[0];
            String name = nameMap.containsKey(accountId) ? nameMap.get(accountId) : accountId;
            String title = appName + SPLIT + id.replace(accountId, name);
            data.put("name", title);
            data.put("xAxis", xData);
            data.put("legendData", legends);
            data.put("yAxis", yData);
            // The result is keyed by the raw group key, not the display title.
            retData.put(id, data);
        }

        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

}
