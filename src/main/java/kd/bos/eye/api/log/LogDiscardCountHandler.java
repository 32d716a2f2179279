/*
 * Answers a POST whose JSON body supplies the parameters. The reply always lists the registered
 * service instances, and unless init is true it also returns metrics fetched with the same
 * parameters from the storage backend. That backend is chosen once at class load from the system
 * property apm.gov.invoke.report.storage.type, which defaults to Elasticsearch. Any exception
 * gives code -1 and a message ending with the exception's text.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;

public class LogDiscardCountHandler extends AbstractHttpHandler {

    private static final StorageType STORAGE_TYPE = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private static final Storage STORAGE = StorageFactory.getStorage(STORAGE_TYPE);
    //操作日志
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        Map<String, Object> response = new HashMap<>(8);
        try {
            Map<String, Object> data = new HashMap<>();
            // init must be present in the posted JSON, because a null value fails when it is
            // unboxed below and the catch block answers with code -1.
            Boolean isInit = (Boolean) params.get("init");

            List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
            List<Map<String, String>> instanceList = getInstanceList(serviceList);
            data.put("instanceList", instanceList);

            if (!isInit) {
                JSONObject jsonObject = STORAGE.queryMetrics(params);
                // Removes any instanceList in the storage result, so the reply keeps only the list
                // built from the service registry.
                jsonObject.remove("instanceList");
                data.put("metricsData", jsonObject);
            }

            response.put("code", 0);
            response.put("msg", "success");
            response.put("data", data);
        } catch (Exception e){
            response.put("code", -1);
            response.put("msg", "get discard count is failed. ERROR_INFO: " + e.getMessage());
        }

        String str = JSONUtils.toString(response);
        writeJson(str, exchange);//返回页面内容
    }

    private List<Map<String, String>> getInstanceList(List<ServiceInfo> serviceList){
        List<Map<String, String>> instanceList = new ArrayList<>(10);
        for(ServiceInfo serviceInfo : serviceList){
            Map<String, String> instance = new HashMap<>(4);
            instance.put("appName", serviceInfo.getAppName());
            instance.put("ip", serviceInfo.getIp());
            // The id is the app name, a newline, then the IP, which keeps instances of one app on
            // different hosts apart.
            instance.put("id", serviceInfo.getAppName() + "\n" + serviceInfo.getIp());
            instanceList.add(instance);
        }
        return instanceList;
    }
}
