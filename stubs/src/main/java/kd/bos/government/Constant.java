// Stand-in for the platform's kd.bos.government.Constant: governance constants.
package kd.bos.government;

public class Constant {

    // 配置定时拉取的间隔(秒)
    public static final int MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS = 60;
    // 定时拉取时查询最近多少分钟内修改的配置
    public static final int MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES = 2;
    // 一次查询最多跨多少个按天的索引
    public static final int SEARCH_RANGE_MAX = 31;
}
