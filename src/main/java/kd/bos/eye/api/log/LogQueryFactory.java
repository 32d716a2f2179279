/*
 * Returns the single shared HttpESLogQuery, which is created when the class loads.
 */
package kd.bos.eye.api.log;

/**
 * 日志查询工厂，返回基于HTTP接口的ES日志Query实现
 */
public class LogQueryFactory {

    private static HttpESLogQuery es = new HttpESLogQuery();

    public static LogQuery getLogQuery() {
        return es;
    }

}
