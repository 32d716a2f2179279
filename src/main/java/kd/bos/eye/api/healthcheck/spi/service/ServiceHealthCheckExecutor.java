/*
 * Runs the microservice-instance health check, either for this node alone or for every node that
 * Grocery reports. check reads the nested "params" object. A non-empty instanceId limits the run
 * to a local check. Otherwise each node, optionally filtered by a comma-separated appNames list,
 * is checked locally if it is this instance, or remotely by posting the request body to that
 * node's monitor port. Before each remote post, instanceId in the shared params is set to that
 * node's id. The local check calls a reflectively loaded canResponse method that the static block
 * resolves once.
 */
package kd.bos.eye.api.healthcheck.spi.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description: 微服务实例
 */
public class ServiceHealthCheckExecutor implements HealthCheck {
    /**
     * Both stay null if the class or its method cannot be loaded; canResponse() then reports a
     * warning rather than failing.
     */
    private static Class<?> clazz = null;
    private static Method canResponse = null;
    private static final String APP_NAME = Instance.getAppName();
    private static final String INSTANCE_ID = Instance.getInstanceId();
    /**
     * Read from system properties with a default of 3000 each, and passed to every httpPost call.
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("monitor.healthCheck.http.connect.timeout", 3000);
    private static final int REQUEST_TIMEOUT = Integer.getInteger("monitor.healthCheck.http.request.timeout", 3000);

    static {
        // Any failure is swallowed so the class still loads; the null method is handled when a
        // check runs.
        try {
            clazz = Class.forName("kd.bos.mservice.monitor.MserviceStatusManger");
            canResponse = clazz.getDeclaredMethod("canResponse");
        } catch (Exception ignore) {
        }
    }

    /**
     * The whole request body. check rewrites its nested "params" before each remote post, and
     * remoteCheck serializes this same object, so each post carries the instanceId written just
     * before it.
     */
    private JSONObject params;

    public ServiceHealthCheckExecutor(JSONObject params) {
        this.params = params;
    }

    @Override
    public List<CheckResult> check() {
        // Requires a nested "params" object. A non-empty instanceId, such as the loops below write
        // before posting, makes this node check only itself.
        JSONObject param = params.getJSONObject("params");
        String specialId = param.getString("instanceId");
        if (StringUtils.isNotEmpty(specialId)) {
            return Collections.singletonList(checkMyself());
        }
        String appNames = param.getString("appNames");
        ArrayList<EyeNodeInfo> allNodeInfo = Grocery.getAllNodeInfo();
        List<CheckResult> results = new ArrayList<>(allNodeInfo.size());
        // With no appNames every node is checked in Grocery's order. For example, three nodes, one
        // of them this instance, give one local and two remote results.
        if (StringUtils.isEmpty(appNames)) {
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                if (nodeInfo.getInstanceId().equals(INSTANCE_ID)) {
                    results.add(checkMyself());
                    continue;
                }
                // Writes the target node's id into the shared param so the body that remoteCheck
                // serializes names that node; the value is overwritten on every iteration.
                param.put("instanceId", nodeInfo.getInstanceId());
                params.put("params", param);
                results.add(remoteCheck(nodeInfo));
            }
        } else {
            // The names are split on commas without trimming, so "a, b" matches only "a" and " b";
            // nodes whose app name is not listed are skipped.
            String[] appName = appNames.split(",");
            for (EyeNodeInfo nodeInfo : allNodeInfo) {
                String name = nodeInfo.getAppName();
                boolean contains = isContains(appName, name);
                if (!contains) {
                    continue;
                }
                String instanceId = nodeInfo.getInstanceId();
                if (instanceId.equals(INSTANCE_ID)) {
                    results.add(checkMyself());
                    continue;
                }
                param.put("instanceId", instanceId);
                params.put("params", param);
                results.add(remoteCheck(nodeInfo));

            }
        }
        return results;
    }

    /**
     * Exact, case-sensitive match. A null or empty name, or a null or empty array, gives false.
     */
    private boolean isContains(String[] values, String name) {
        if (name != null && name.length() > 0 && values != null && values.length > 0) {
            for (String appName : values) {
                if (name.equals(appName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A monitor pause takes precedence and yields a warning without probing responsiveness.
     */
    public static CheckResult checkMyself() {
        if (Instance.isPausedServiceByMonitor()) {
            return ServiceCheckResult.warn(APP_NAME, INSTANCE_ID, "service is paused");
        }
        return canResponse();
    }

    /**
     * A missing method is only a warning. A true result maps to success and false to error. Any
     * exception from the reflective call becomes an error carrying its message.
     */
    private static CheckResult canResponse() {
        if (canResponse == null) {
            return ServiceCheckResult.warn(APP_NAME, INSTANCE_ID, "service unavailable,cause by: reflection failed");
        }
        try {
            boolean result = (boolean) canResponse.invoke(clazz);
            return result ? ServiceCheckResult.success(APP_NAME, INSTANCE_ID) : ServiceCheckResult.error(APP_NAME, INSTANCE_ID, "service can not response");
        } catch (Exception e) {
            return ServiceCheckResult.error(APP_NAME, INSTANCE_ID, "service unavailable,cause by: " + e.getMessage());
        }
    }

    /**
     * Posts the full params body to the node's monitor port at monitor/healthcheck/v1 and casts
     * the reply to a ServiceCheckResult. An empty reply or an IOException becomes an error
     * attributed to that node. A non-numeric monitor port throws a NumberFormatException, which
     * this method does not catch.
     */
    private CheckResult remoteCheck(EyeNodeInfo nodeInfo) {
        try {
            String result = Grocery.httpPost(nodeInfo.getIp(), Integer.parseInt(nodeInfo.getMonitorPort()), params.toJSONString(), "monitor/healthcheck/v1", REQUEST_TIMEOUT, CONNECT_TIMEOUT);
            if (StringUtils.isEmpty(result)) {
                return ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult is empty");
            }
            return JSONUtils.cast(result, ServiceCheckResult.class);
        } catch (IOException e) {
            return ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult error, cause by: " + e.getMessage());
        }

    }

    /**
     * Fork/join task over a list of nodes. Each node is posted params at monitor/eye/healthCheck,
     * and its results are concatenated as the task splits and joins.
     */
    private class CheckTask extends RecursiveTask<List<CheckResult>> {
        private int start, end;
        private List<EyeNodeInfo> list;

        public CheckTask(int start, int end, List<EyeNodeInfo> list) {
            this.start = start;
            this.end = end;
            this.list = list;
        }

        /**
         * Any non-empty reply counts as success without its content being read. An empty reply or
         * an IOException becomes an error for that node.
         */
        public List<CheckResult> runTask(List<EyeNodeInfo> list) {
            List<CheckResult> objects = new ArrayList<>(list.size());
            for (EyeNodeInfo nodeInfo : list) {
                try {
                    String result = Grocery.httpPost(nodeInfo.getIp(), Integer.parseInt(nodeInfo.getMonitorPort()), params.toJSONString(), "monitor/eye/healthCheck", REQUEST_TIMEOUT, CONNECT_TIMEOUT);
                    if (StringUtils.isEmpty(result)) {
                        objects.add(ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult is empty"));
                        continue;
                    }
                    objects.add(ServiceCheckResult.success(nodeInfo.getAppName(), nodeInfo.getInstanceId()));
                } catch (IOException e) {
                    objects.add(ServiceCheckResult.error(nodeInfo.getAppName(), nodeInfo.getInstanceId(), "http post checkResult error, cause by: " + e.getMessage()));
                }
            }
            return objects;
        }

        @Override
        protected List<CheckResult> compute() {
            // Ranges of at most four indices run directly; larger ones split at the midpoint. For
            // example, 0..10 splits into 0..5 and 5..10, which split again into 0..2, 2..5, 5..7
            // and 7..10.
            final int thresold = 4;
            if (end - start <= thresold) {
                return runTask(list);
            } else {
                int middle = (start + end) / 2;
                CheckTask left = new CheckTask(start, middle, list);
                CheckTask right = new CheckTask(middle, end, list);
                left.fork();
                right.fork();
                // The right list is appended to the left one, so the merged order follows the
                // split.
                List<CheckResult> leftResults = left.join();
                List<CheckResult> rightResults = right.join();
                leftResults.addAll(rightResults);
                return leftResults;
            }
        }

    }

}
