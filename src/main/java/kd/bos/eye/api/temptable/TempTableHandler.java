/*
 * Builds a status snapshot of the primary-key temporary table subsystem for a monitoring endpoint.
 * handle0 gathers configuration rows from getPKTempTableConfig, counters from PKTempTableStats,
 * the pool flag and the registry type into one map. When the registry type is db, it also runs a
 * database query of temp table instances on a pool thread and blocks until that query finishes.
 * Crash records are flattened into a list of small maps, and the whole map is wrapped in an
 * ApiResponse with code 0, or with code 1 and the stack trace as message if any step throws.
 */
package kd.bos.eye.api.temptable;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

public class TempTableHandler  extends AbstractHttpHandler {


    /**
     * Keys shared by every row that getPKTempTableConfig builds: key holds the configuration
     * property name, value holds its current setting, and desc holds a localized description.
     */
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String DESC = "desc";
    private static final String PROJECT_NAME = "bos-eye";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse< Map<String, Object> > response = new ApiResponse<>();
        // Written by this thread and, in db registry mode, by the query task, so it is read for
        // serialization only after that task has counted down the latch.
        Map<String, Object> retMap = new HashMap<>(16);
        try {
            // Created on every request, but counted down and awaited only in the db registry
            // branch.
            CountDownLatch latch = new CountDownLatch(1);

            //是否没使用池化技术
            boolean noPool =  PKTempTableConfig.isNoPool();
            //表管理模式
            PKTempTableRegistry.RegistryType registryType = PKTempTableConfig.getRegistryType();
            retMap.put("configTable",getPKTempTableConfig());
            //未检出的临时表数量
            retMap.put("unCheck",PKTempTableStats.getUncheck());

            //超时的临时表
            retMap.put("timeouts",PKTempTableStats.getTimeout());

            //未释放的临时表
            retMap.put("unRelease",PKTempTableStats.getUnRelease());
            //已被借出的临时表
            retMap.put("borrowed",PKTempTableStats.getBorrowed());
            // 已经释放的临时表
            retMap.put("release",PKTempTableStats.getReleased());
            // 池中借出的临时表
            retMap.put("usedInPool",PKTempTableStats.getUsedInPool());

            // 池中总共的临时表
            retMap.put("poolTotal",PKTempTableStats.getPoolTotal());

            retMap.put("noPool",noPool);
            retMap.put("registryType",registryType);

            // Only the db registry type adds tempInstances; for any other type the response has no
            // such key.
            if(registryType ==  PKTempTableRegistry.RegistryType.db){
                //从数据库查询临时表实例信息，等待查询完成
                ThreadPools.executeOnce("query t_pktemp_instance", () -> {
                    try {
                        retMap.put("tempInstances", PKTempTableStats.getPKTempInstanceInDB());
                    }finally {
                        latch.countDown();
                    }

                });
                // Blocks the request thread without a timeout until the task has run; an interrupt
                // here falls into the catch below and yields code 1.
                latch.await();
            }

            List<Map<String,Object>> crashTable  = new ArrayList<>(32);
            //表崩溃信息获取
            Iterator<Map.Entry<String, Integer[]>> iterator = PKTempTableStats.getCrashNode().entrySet().iterator();
            while (iterator.hasNext()){
                Map<String,Object> crashMap = new HashMap<>(8);
                Map.Entry<String, Integer[]> next = iterator.next();
                crashMap.put("instanceId",next.getKey());
                Integer[] value = next.getValue();
                crashMap.put("crashTimes",value[0]);
                crashMap.put("tableNum",value[1]);
                crashTable.add(crashMap);
            }

            retMap.put("crashTable",crashTable);

            response.setMsg("success");
            response.setCode(0);
            response.setData(retMap);
        } catch (Exception e) {
            // On failure, the message carries the full stack trace text instead of "success", and
            // data is left unset.
            response.setCode(1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        this.writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Returns twelve rows in a fixed order, one per temp table setting, each a three-entry map of
     * property name, current value and description; the description comes from LangRes under
     * TempTableHandler_1 to TempTableHandler_12, with the English text passed as the second
     * argument.
     */
    private List<Map<String,Object>> getPKTempTableConfig(){
        List<Map<String,Object>> configTable  = new ArrayList<>(16);
        /**
         * 表管理模式,zk或db
         */
        Map<String,Object> item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.registry");
        item.put(VALUE, PKTempTableConfig.getRegistryType());
        item.put(DESC, LangRes.get("TempTableHandler_1",
                "Registration Type Zookeeper/DB (Default DB)"));
        configTable.add(item);

        /**
         * 是否取消使用池化技术
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.nopool");
        // Boolean settings such as this one are converted to strings, whereas the other rows store
        // the value exactly as the PKTempTableConfig getter returns it.
        item.put(VALUE, String.valueOf(PKTempTableConfig.isNoPool()));
        item.put(DESC, LangRes.get("TempTableHandler_2",
                "Enable Temporary Table Pool"));
        configTable.add(item);

        /**
         * 是否在创建临时表时创建索引
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.withindex");
        item.put(VALUE, String.valueOf(PKTempTableConfig.isTempWithIndex()));
        item.put(DESC, LangRes.get("TempTableHandler_3",
                "Create Index for Temporary Tables"));
        configTable.add(item);

        /**
         * 清理临时表的间隔(分钟)
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.clearservice.interval_minute");
        item.put(VALUE, PKTempTableConfig.getClearIntervalMinute());
        item.put(DESC, LangRes.get("TempTableHandler_4",
                "Temporary Table Cleanup Interval (Minutes)"));
        configTable.add(item);

        /**
         * 临时表超时(分钟)
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.timeout_minute");
        item.put(VALUE, PKTempTableConfig.getTimeoutMinute());
        item.put(DESC, LangRes.get("TempTableHandler_5", "Temporary Table Timeout (Minutes)"));
        configTable.add(item);

        /**
         * 表字符字段长度
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.big_string_length");
        item.put(VALUE, PKTempTableConfig.getBigStringLength());
        item.put(DESC, LangRes.get("TempTableHandler_6", "Table Character Column Length"));
        configTable.add(item);

        /**
         * 清理服务延迟启动(分钟)
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.clearservice.startup_delay_minute");
        item.put(VALUE, PKTempTableConfig.getClearStartupDelayMinute());
        item.put(DESC, LangRes.get("TempTableHandler_7",
                "Delayed Start for Table Cleanup Service (Minutes)"));
        configTable.add(item);

        /**
         * 临时表池中的总数
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.pool.maxTotal");
        item.put(VALUE, PKTempTableConfig.getPoolMaxTotal());
        item.put(DESC, LangRes.get("TempTableHandler_8",
                        "Maximum Temporary Tables in the Pool"));
        configTable.add(item);

        /**
         * 临时表池中的最大空闲数
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.pool.maxIdle");
        item.put(VALUE, PKTempTableConfig.getPoolMaxIdle());
        item.put(DESC, LangRes.get("TempTableHandler_9",
                "Maximum Idle Temporary Tables in the Pool"));
        configTable.add(item);

        /**
         * 临时表池中的最小空闲数
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.pool.minIdle");
        item.put(VALUE, PKTempTableConfig.getPoolMinIdle());
        item.put(DESC, LangRes.get("TempTableHandler_10",
                "Minimum Idle Temporary Tables in the Pool"));
        configTable.add(item);

        /**
         * 临时表池最大等待(毫秒)
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.pool.maxWait");
        item.put(VALUE, PKTempTableConfig.getPoolMaxWait());
        item.put(DESC, LangRes.get("TempTableHandler_11",
                "Maximum Wait Time for Temporary Tables (Milliseconds)"));
        configTable.add(item);

        /**
         * 临时表回收任务的线程
         */
        item = new HashMap<>(3);
        item.put(KEY,"db.pktemp.release_thread");
        item.put(VALUE, PKTempTableConfig.getReleaseThread());
        item.put(DESC, LangRes.get("TempTableHandler_12",
                "Temporary Table Recycling Task Threads"));
        configTable.add(item);

        return configTable;
    }
}
