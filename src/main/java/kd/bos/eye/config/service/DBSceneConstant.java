/*
 * Scene labels passed to DbExecuteService.queryData, telling an initial full load apart from a
 * scheduled pull.
 */
package kd.bos.eye.config.service;

public class DBSceneConstant {
    /**
     * 初始化的时候从数据库获取全量数据
     */
    public static final String INIT = "initDataFromDB";
    /**
     * 定时任务拉取数据库数据
     */
    public static final String SCHEDULE = "schedulePullDataFromDB";
}
