/*
 * Collects live session snapshots from one or more monitored databases and returns them as one
 * sorted JSON array. The db query parameter names the targets, and their stored connection entries
 * are fetched in one DAO call. Each target is queried through the ProcessListExecutor for its
 * type, using the posted time filter and row limit, and all rows are merged. The merged list is
 * sorted by its tenth column, and each row is reshaped into an object keyed by column alias.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.dbmonitor.ProcessListExecutorFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * <p>监控列表</p>
 */
public class ProcessListHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(ProcessListHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<ProcessInfoVo> processInfoList = new ArrayList<>(10);
        Map<String,String> params = ExchangeVueUtils.parseParameters(exchange);
        String dbsInfo = params.get("db");
        String time = params.get("time");
        String limit = params.get("limit");

        // A missing or empty db parameter throws instead of writing a response.
        if(dbsInfo != null && !dbsInfo.equals("")){
            String[] dbs = dbsInfo.split("\\|");
            // Entries are split on "|" and only the piece after the first "@" is kept as the
            // address, so "x@h1|y@h2" gives [h1, h2]. An entry with no "@" throws
            // ArrayIndexOutOfBoundsException.
            List<String> addressList = Arrays.stream(dbs).map(s->s.split("@")[1]).collect(Collectors.toList());
            List<MonitorDB> monitorDBList = new MonitorDBDao().getMonitorDBList(addressList);

            for(MonitorDB dbInfo:monitorDBList){
                ProcessListExecutor executor = ProcessListExecutorFactory.getInstance().create(dbInfo.getType());
                ProcessExecParam param = new ProcessExecParam();
                param.setType(dbInfo.getType());
                param.setAddress(dbInfo.getAddress());
                param.setSysDBName(dbInfo.getSysDBName());
                param.setAccount(dbInfo.getAccount());
                param.setPsd(dbInfo.getPsd());
                // time and limit are parsed for every database. A missing or non-numeric value
                // throws NumberFormatException out of handle0.
                param.setFilterTime(Long.parseLong(time));
                param.setLimit(Integer.parseInt(limit));
                param.setJdbcDriver(dbInfo.getJdbcDriver());
                // A database whose query fails is logged and adds no rows, so the other databases
                // are still returned.
                List<ProcessInfoVo> voList = new ArrayList<>(10);
                try {
                    voList = executor.querySQLSnapshot(param);
                } catch (Exception e) {
                    log.error("Monitor db query processlist error:{}", e.getMessage(), e);
                }
                processInfoList.addAll(voList);
            }
            JSONArray array = covertProcessListToArray(processInfoList);
            ApiResponse<Object> response = new ApiResponse<>();
            response.setCode(0);
            response.setMsg("success");
            response.setData(array);
            writeJson(JSONUtils.toString(response), exchange);
        }else{
            throw new KDException("params: db cannot be empty");
        }
    }

    /**
     * Sorts the caller's list in place, then builds one JSON object per row in that order.
     */
    private JSONArray covertProcessListToArray(List<ProcessInfoVo> list){
        // Every row needs at least ten stats whose tenth value prints as an int. For example,
        // values 5 and 12 order as 12 then 5.
        list.sort(new Comparator<ProcessInfoVo>() {
            @Override
            public int compare(ProcessInfoVo o1, ProcessInfoVo o2) {
                //按第10个字段的数值降序
                return Integer.parseInt(o2.getResult().get(9).getValue().toString())- Integer.parseInt(o1.getResult().get(9).getValue().toString());
            }
        });
        JSONArray array = new JSONArray();
        for (ProcessInfoVo vo:list) {
            JSONObject obj = new JSONObject();
            List<ProcessInfoVo.ActivityStat> activityStats = vo.getResult();
            for (ProcessInfoVo.ActivityStat field:activityStats) {
                JSONObject objNode = new JSONObject();
                objNode.put("rawName",field.getColumn());
                objNode.put("value",field.getValue());
                // If one row has two stats with the same alias, only the last one is kept, because
                // put overwrites the key.
                obj.put(field.getAlias(),objNode);
            }
            array.add(obj);
        }
        return array;
    }

}
