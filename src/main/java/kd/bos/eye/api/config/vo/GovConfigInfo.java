/*
 * Holds four governance switch values plus a request type and converts between the bean's property
 * names and dotted configuration keys. govMap pairs each property name with its dotted key.
 * objToMap builds a map keyed by the dotted names from the getters, and conversionKey does the
 * reverse lookup from a dotted key to a property name.
 */
package kd.bos.eye.api.config.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Config info java bean.
 *
 */
public class GovConfigInfo {
    /**
     * Filled once in the static initializer and only read afterwards by conversionKey.
     */
    private static Map<String, String> govMap = new HashMap<>(5);
    private int requestType;
    private String govApiCallEnable;
    private String govTopologyEnable;
    private String govTraceEnable;
    private String govBreakerEnable;

    static {
        govMap.put("govApiCallEnable", "gov.apicall.enable");
        govMap.put("govTopologyEnable", "gov.topology.enable");
        govMap.put("govTraceEnable", "gov.trace.enable");
        govMap.put("govBreakerEnable", "gov.breaker.enable");
    }

    /**
     * 将对象内容转成其他格式数据.
     */
    public static Map objToMap(GovConfigInfo govConfigInfo) {
        // requestType is left out of the map, and a switch that was never set is stored with a
        // null value.
        Map map = new HashMap(5);
        map.put("gov.apicall.enable", govConfigInfo.getGovApiCallEnable());
        map.put("gov.topology.enable", govConfigInfo.getGovTopologyEnable());
        map.put("gov.trace.enable", govConfigInfo.getGovTraceEnable());
        map.put("gov.breaker.enable", govConfigInfo.getGovBreakerEnable());
        return map;
    }

    /**
     * 转换key值.
     */
    public static String conversionKey(String oldKey) {
        // Scans the values one by one. For example, "gov.trace.enable" returns "govTraceEnable",
        // while an unknown key falls through every entry and yields an empty string.
        for (Map.Entry<String, String> entry : govMap.entrySet()) {
            if (entry.getValue().equals(oldKey)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getGovApiCallEnable() {
        return govApiCallEnable;
    }

    public void setGovApiCallEnable(String govApiCallEnable) {
        this.govApiCallEnable = govApiCallEnable;
    }

    public String getGovTopologyEnable() {
        return govTopologyEnable;
    }

    public void setGovTopologyEnable(String govTopologyEnable) {
        this.govTopologyEnable = govTopologyEnable;
    }

    public String getGovTraceEnable() {
        return govTraceEnable;
    }

    public void setGovTraceEnable(String govTraceEnable) {
        this.govTraceEnable = govTraceEnable;
    }

    public String getGovBreakerEnable() {
        return govBreakerEnable;
    }

    public void setGovBreakerEnable(String govBreakerEnable) {
        this.govBreakerEnable = govBreakerEnable;
    }
}
