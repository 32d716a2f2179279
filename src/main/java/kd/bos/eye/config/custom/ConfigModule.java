/*
 * Lists the configuration modules, each with a number stored in the table's fmodule column and a
 * display name. getValueByKey maps a stored number back to its name by a linear scan and returns
 * null for an unknown number. configModulesToMap returns all number-to-name pairs.
 */
package kd.bos.eye.config.custom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统一配置的模块，number 存入配置表的 fmodule
 */
public enum ConfigModule {

    THREAD_DUMP("1", "线程dump"),
    OP_CONFIG("2", "操作日志"),
    ALARM_CONFIG("3", "告警配置"),
    TOPOLOGY_CONFIG("4", "拓扑配置"),
    P_THREAD_POOL_CONFIG("5", "优先级线程池"),
    DASHBOARD_CONFIG("6", "大盘配置"),
    THIRD_MONITOR_CONFIG("7", "第三方监控");

    private final String number;
    private final String name;

    ConfigModule(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 模块编号对应的名称
     */
    public static String getValueByKey(String number) {
        for (ConfigModule module : values()) {
            if (module.number.equals(number)) {
                return module.name;
            }
        }
        return null;
    }

    public static Map<String, String> configModulesToMap() {
        // LinkedHashMap keeps declaration order, e.g. "1" comes first and "7" last.
        Map<String, String> map = new LinkedHashMap<>();
        for (ConfigModule module : values()) {
            map.put(module.number, module.name);
        }
        return map;
    }
}
