/*
 * Serves the topology graph for a time window, adds the colour thresholds for slow calls, and
 * validates edits to those thresholds. handle0 checks the topology switch, picks one of three
 * storage queries from the type and mserviceInstTopo parameters, then adds threshold_yellow and
 * threshold_red read from the config store. TopoAnalysisConfigHook is registered for both
 * threshold keys, so each save is checked against the other key's stored value, keeping normal
 * below slow. TopoDetailHandler and TopoInvokeDetailHandler extend this class and override
 * handle0.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * page topo api
 */
public class TopoHandler extends AbstractHttpHandler {
    /**
     * Name of the request parameter; only the value "1" selects the per-instance topology.
     */
    private static final String SERVICE_INSTANCES_TOPO = "mserviceInstTopo";
    private static final String TOPO_LEVEL_ONE = "1";


    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private final static Storage storage = StorageFactory.getStorage(storageType);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();

        try {
            // With the topology switch off the reply still has code 0, with data {enable: "false",
            // key: "gov.topology.enable"}, and storage is not queried.
            if (!GovernConfigs.getTopologyEnable()) {
                Map<String, Object> retMap = new HashMap<>(8);
                response.setCode(0);
                retMap.put("enable", "false");
                retMap.put("key", "gov.topology.enable");
                response.setData(retMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String start = params.get("start");
            String end = params.get("end");
            String source = params.get("source");
            String target = params.get("target");
            String type = params.get("type");

            //单位ms,默认1ms
            String minDurationDefault = "1";
            // Passed to storage as the raw string, not parsed here.
            String minDuration = params.getOrDefault("minDuration", minDurationDefault);

            /**
             *传1时查询微服务实例拓扑
             */
            String mserviceInstTopo = params.get(SERVICE_INSTANCES_TOPO);
            // Starts empty so that a request with no type and an mserviceInstTopo other than "1",
            // such as "2", still returns the thresholds, just with no topology.
            JSONObject data = new JSONObject();

            // With no type, the service topology is queried at call level, or per instance when
            // mserviceInstTopo is "1", and both use minDuration. A type selects the component
            // topology, which takes the type instead of minDuration. A missing end means now in
            // every branch.
            if (StringUtils.isEmpty(type)) {
                if (StringUtils.isEmpty(mserviceInstTopo)) {
                    data = storage.queryTopo(
                            dateFormat.parse(start),
                            end != null ? dateFormat.parse(end) : new Date(), source, target, minDuration);
                } else if (TOPO_LEVEL_ONE.equals(mserviceInstTopo)) {
                    data = storage.queryTopoServiceInstances(
                            dateFormat.parse(start),
                            end != null ? dateFormat.parse(end) : new Date(), source, target, minDuration);
                }

            } else {
                data = storage.queryComponentTopo(
                        dateFormat.parse(start),
                        end != null ? dateFormat.parse(end) : new Date(), source, target, type);
            }
            // Read on every request, with defaults of "5" and "10", and added to whatever data the
            // chosen branch returned.
            data.put("threshold_yellow", ConfigDbHelper.getValueByKey(MonitorHomeConstant.KEY_THRESHOLD_NORMAL, MonitorHomeConstant.KEY_THRESHOLD_NORMAL_DEFAULT));
            data.put("threshold_red", ConfigDbHelper.getValueByKey(MonitorHomeConstant.KEY_THRESHOLD_SLOW, MonitorHomeConstant.KEY_THRESHOLD_SLOW_DEFAULT));

            response.setData(data);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Config hook for the two topology thresholds. beforeSave returns an empty string to accept a
     * value and a localized message to reject it.
     */
    public static class TopoAnalysisConfigHook implements UnifiedConfigHookService {

        /**
         * Registers one shared hook instance under the topology config module for both keys; the
         * checks apply only to saves made after this runs.
         */
        public static void registerHook() {
            TopoAnalysisConfigHook topoAnalysisConfigHook = new TopoAnalysisConfigHook();
            UnifiedConfigManager.registHookService(ConfigModule.TOPOLOGY_CONFIG.getNumber(),
                    MonitorHomeConstant.KEY_THRESHOLD_NORMAL, topoAnalysisConfigHook);

            UnifiedConfigManager.registHookService(ConfigModule.TOPOLOGY_CONFIG.getNumber(),
                    MonitorHomeConstant.KEY_THRESHOLD_SLOW, topoAnalysisConfigHook);

        }

        @Override
        public String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
            String value = configParam.getValue();
            int cfgSlowValue = 0;
            int cfgNormalValue = 0;
            if (key.equals(MonitorHomeConstant.KEY_THRESHOLD_NORMAL)) {
                // The stored slow value bounds the new normal value. If it cannot be parsed as an
                // int, Integer.parseInt throws out of beforeSave.
                cfgSlowValue = Integer.parseInt(ConfigDbHelper.getValueByKey(MonitorHomeConstant.KEY_THRESHOLD_SLOW));
                if (StringUtils.isNumericString(value)) {
                    cfgNormalValue = Integer.parseInt(value);
                    // Normal must be positive and at least 1 below slow. For example, with slow
                    // 10, a normal of 9 passes while 10 or 0 is rejected. Non-numeric input gets
                    // the same message.
                    if (!(cfgNormalValue > 0 && cfgSlowValue - cfgNormalValue >= 1)) {
                        return LangRes.get("TopoHandler_0", "请输入大于0且小于{0}数字", cfgSlowValue);
                    }
                } else {
                    return LangRes.get("TopoHandler_0", "请输入大于0且小于{0}数字", cfgSlowValue);
                }
            } else if (key.equals(MonitorHomeConstant.KEY_THRESHOLD_SLOW)) {
                // The stored normal value bounds the new slow value; a non-integer stored value
                // throws in the same way.
                cfgNormalValue = Integer.parseInt(ConfigDbHelper.getValueByKey(MonitorHomeConstant.KEY_THRESHOLD_NORMAL));
                if (StringUtils.isNumericString(value)) {
                    cfgSlowValue = Integer.parseInt(value);
                    // Slow must be positive, at least 1 above normal, and at most 10. For example,
                    // with normal 5, values 6 to 10 pass while 5 or 11 is rejected.
                    if (!(cfgSlowValue > 0 && cfgSlowValue - cfgNormalValue >= 1 && cfgSlowValue <= 10)) {
                        return LangRes.get("TopoHandler_1", "请输入大于{0}且小于等于10的数字", cfgNormalValue);
                    }
                } else {
                    return LangRes.get("TopoHandler_1", "请输入大于{0}且小于等于10的数字", cfgNormalValue);
                }
            }
            // Accepts the value, including for any key other than the two thresholds.
            return "";
        }

        /**
         * Nothing to do after a save, since handle0 looks the thresholds up on every request.
         */
        @Override
        public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        }
    }
}
