// Stand-in for the platform's kd.bos.government.storage.Storage: reads back what the governance reporters store
// (API calls and invocations, metrics, events, multi-tenant resource metrics).
package kd.bos.government.storage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public interface Storage {

    Map<String, Map<String, Object>> apiCallStats(Date start, Date end, String apiNames, String type);

    List<Map<String, Object>> apiCallDetail(Date start, Date end, String apiName);

    List<Map<String, Object>> eventData(Date start, Date end, Map<String, String> params);

    JSONObject queryMetrics(Map<String, Object> params);

    JSONArray queryTenantMetrics(Map<String, Object> params);

    List<Map<String, Object>> queryTopology(Date start, Date end, String instance);

    List<Map<String, Object>> queryServiceInstTopology(Date start, Date end, String instance);

    JSONObject queryTopo(Date start, Date end, String source, String target, String minDuration);

    JSONObject queryTopoServiceInstances(Date start, Date end, String source, String target, String minDuration);

    JSONObject queryComponentTopo(Date start, Date end, String source, String target, String type);

    JSONObject queryInvokeDetail(Date start, Date end, String source, String target, String orderType, int topLine,
                                 int usedTime, String rangeOrder);

    JSONObject queryApiInvoker(Date start, Date end, String source, String target, String apiName);

    JSONObject queryComponentInvoker(Date start, Date end, String source, String target, String type, String apiName);
}
