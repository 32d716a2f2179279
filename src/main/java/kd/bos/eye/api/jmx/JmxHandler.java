/*
 * Serves cluster monitoring data for a JSON POST. When init or history is set, metrics come from
 * the storage backend, together with an instance status list built from the stored instances and
 * the live service registry. Otherwise each requested "ip-metric" string is routed by IP. Metrics
 * for this node are read directly through JMXRealtimeProvider. The rest are grouped per IP and
 * posted in parallel to each remote node's monitor port, waiting at most 30 seconds. Local and
 * remote results are merged into one response with code 0.
 */
package kd.bos.eye.api.jmx;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

/**
 * 集群监控，监控的属性从接口进行传入.
 */
public class JmxHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private final static String LOCAL_IP = NetAddressUtils.getLocalIpAddress();
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // history and init must both be present booleans, since they are cast and unboxed
        // directly.
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        JSONObject retData = new JSONObject();
        boolean history = (boolean)params.get("history");
        boolean init = (boolean)params.get("init");
        if (init || history) {
            //初始化init或者history为true是需要数据库查询
            JSONObject jsonObject = storage.queryMetrics(params);
            JSONObject instanceList = jsonObject.getJSONObject("instanceList");
            List<JSONObject> instanceStatus = getInstanceStatus(instanceList);
            retData.put("instanceStatus", instanceStatus);
            // Copied after instanceStatus is set, so a key of that name from storage would replace
            // it.
            retData.putAll(jsonObject);
        }else {
            List<String> metrics = (List<String>)params.get("metrics");
            Map<String, List<String>> metricsByIp = new HashMap<>(32);
            List<String> localMetrics = new ArrayList<>(8);
            for (String metric : metrics) {
                try {
                    // ip整体数据量较多，是否可以加一些处理， 只查询有有改动的？
                    String[] strings = metric.split("-");
                    String ip = strings[0];
                    if (ip.equals(LOCAL_IP)) {
                        localMetrics.add(strings[1]);
                    }else {
                        if (metricsByIp.containsKey(ip)) {
                            metricsByIp.get(ip).add(metric);
                        }else {
                            List<String> objects = new ArrayList<>(8);
                            objects.add(metric);
                            metricsByIp.put(ip, objects);
                        }
                    }
                }catch (Exception e){
                    continue;
                }

            }
            JSONObject metricsData = JMXRealtimeProvider.getMetrics(localMetrics);
            JSONObject remoteMetrics = getRemoteMetrics(metricsByIp, params);
            retData.putAll(metricsData);
            // Merged after local data, so a remote key equal to a local one wins.
            retData.putAll(remoteMetrics);
        }

        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse),exchange);
    }

    private JSONObject getRemoteMetrics(Map<String, List<String>> metricsByIp, Map<String, Object> originalParam) {
        JSONObject ret = new JSONObject();
        String instanceId = Instance.getInstanceId();
        try {
            // One count per IP; each IP counts down exactly once, either in the worker's finally
            // or directly in the else branch.
            CountDownLatch latch = new CountDownLatch(metricsByIp.size());
            Iterator<Map.Entry<String, List<String>>> iter = metricsByIp.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, List<String>> next = iter.next();
                String ip = next.getKey();
                ServiceInfo serviceInfo = getServiceInfoByIp(ip);
                // A metric is forwarded only when a registered service has that IP and is not this
                // instance; otherwise each of its metrics is answered with "false".
                if (serviceInfo != null && !instanceId.equals(serviceInfo.getInstanceId())) {
                    // A copy of the request with only the metrics list replaced, so the init and
                    // history flags reach the remote node unchanged.
                    Map<String,Object> remoteParam = new HashMap<>(originalParam);
                    remoteParam.put("metrics", metricsByIp.get(ip));
                    ThreadPools.executeOnce("getMetrics",() -> {
                        try {
                            // Posts to the remote node's monitor port and merges the response's
                            // data object. Any failure is stored under the IP with its message.
                            String result = Grocery.httpPost(ip, Integer.parseInt(serviceInfo.getMonitorPort()), JSONUtils.toString(remoteParam), "monitor/eye/metrics");
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Workers write concurrently, so every access to ret locks on it.
                            synchronized (ret) {
                                ret.putAll(data);
                            }
                        } catch (Exception e1) {
                            synchronized (ret) {
                                ret.put(ip, e1.getMessage());
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                }else {
                    List<String> value = next.getValue();
                    synchronized (ret) {
                        for (String metric : value) {
                            ret.put(metric, "false");
                        }
                    }
                    latch.countDown();
                }
            }
            // Waits at most 30 seconds and carries on whether or not all workers have finished.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            synchronized (ret) {
                ret.put("errorMessage", e.getMessage());
            }
        }
        synchronized (ret) {
            // Returns a snapshot, so a worker that finishes after the wait cannot change the
            // returned object.
            return new JSONObject(new HashMap<>(ret));
        }

    }



    /**
     * 拿取实例状态
     * @param instanceMap
     * @return
     */
    private List<JSONObject> getInstanceStatus(JSONObject instanceMap) {
        // Each registered service is marked live under appName, a line break and its IP, replacing
        // any status storage gave for that key; other keys keep their stored status.
        List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo serviceInfo : serviceList) {
            String ip = serviceInfo.getIp();
            String appName = serviceInfo.getAppName();
            String key = appName + "\n" + ip;
            instanceMap.put(key, "live");
        }

        //组装返回前端数据
        List<JSONObject> list = new ArrayList<>(16);
        Iterator<Map.Entry<String, Object>> iterator = instanceMap.entrySet().iterator();
        while (iterator.hasNext()){
            JSONObject item = new JSONObject();
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            // Every key must contain a line break, otherwise split[1] throws.
            String[] split = key.split("\n");
            item.put("id",split[1]);
            item.put("label", key);
            item.put("ip", split[1]);
            item.put("appName",split[0]);
            item.put("status",next.getValue());
            list.add(item);
        }
        list.sort(Comparator.comparing(o -> (String)o.get("id")));
        return list;
    }

    /**
     * Returns the first registered service on that IP, or null; when several services share an IP,
     * the first in the list wins.
     */
    private ServiceInfo getServiceInfoByIp(String ip) {
        List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo serviceInfo : serviceList) {
            if (ip.equals(serviceInfo.getIp())) {
                return serviceInfo;
            }
        }
        return null;
    }

}
