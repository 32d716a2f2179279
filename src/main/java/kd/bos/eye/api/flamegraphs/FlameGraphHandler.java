/*
 * Serves the flame-graph HTTP endpoints, chosen by the path text after "/graph/": it lists a
 * user's profiling tasks, starts a sampling run on the local instance, shows a task's error text,
 * streams or downloads the rendered graph, and deletes a task. Task records live in the
 * t_monitor_flamegraph table. handle0 dispatches to private helpers that build parameterized SQL
 * and run it through MetadataFactory statements. Starting a task inserts a running row and
 * schedules a FlameGraphResultTask on one shared scheduler, to run after the sampling time plus
 * DELAY_SECONDS. Listing marks running tasks that are past their allowed wait as errors and works
 * out how soon the client should refresh.
 */
package kd.bos.eye.api.flamegraphs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.profiler.MyAsyncProfiler;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class FlameGraphHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(FlameGraphHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Marker in the request path; the text after it names the endpoint. For example, a path ending
     * in /graph/list yields "list".
     */
    private static final String PLACEHOLDER = "/graph/";

    /**
     * Extra seconds added to a task's sampling time. It sets when the result task is scheduled,
     * the refresh hint in list, and the expected finish used by the conflict check in add.
     */
    protected static final int DELAY_SECONDS = 5;
    /**
     * Seconds counted for each allowed wait in getTaskMaxWaitSeconds. It is multiplied by
     * getTaskMaxWaitTimes to bound how long a running task may last before it is timed out.
     */
    protected static final int WAIT_UNIT = 5;
    /**
     * A single worker thread shared by all requests and handler instances, so scheduled result
     * tasks run one after another.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1);

    /**
     * An endpoint that matches no branch falls through to the final writeJson and is answered with
     * the default -1 code and no message.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // The response starts as a failure. Each branch sets code 0 only after its work succeeds,
        // so an early exit or a caught exception reports failure.
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        Map<String, Object> map = new HashMap<>(4);
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // Everything after the marker becomes the endpoint name. It is compared exactly for list,
        // add, viewError and delete, and by prefix for view and download.
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());

        try {
            // The session found for the request token supplies the user name. The list query
            // filters by this name, and add records it as the creator of the new task.
            Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
            String userName = userInfo.get("user");
            if (endPoint.equals("list")) {
                //火焰图列表展示
                FlameGraphVO flameGraphVO = ExchangeVueUtils.parseJsonFromPost(exchange, FlameGraphVO.class);
                List<FlameGraphVO> flameGraphVOList = findFlameGraphVOs(userName,flameGraphVO);

                //只筛选running状态的任务，检查是否已超时，并用采样时长最短的执行中任务计算刷新时间
                int toRefreshSeconds = 0;
                if(CollectionUtils.isNotEmpty(flameGraphVOList)){
                    // Keeps only running tasks and sorts them by sample time, shortest first, so
                    // index 0 drives the refresh hint. Each sample time must be a numeric string;
                    // otherwise parseInt throws and the whole request fails through the catch
                    // below.
                    List<FlameGraphVO> runningList = flameGraphVOList.stream().filter(
                            tempGraphVO -> tempGraphVO.getTaskStatus().equals(Status.RUNNING.toString())).sorted(
                            Comparator.comparingInt(o2 -> Integer.parseInt(o2.getSampleTimeSeconds()))).collect(
                            Collectors.toList());
                    // Tasks past their deadline are marked error in the database and dropped. The
                    // rest come back in the same shortest-first order.
                    List<FlameGraphVO> realRunningList = updateTimeoutTask(runningList);
                    if (CollectionUtils.isNotEmpty(realRunningList) && realRunningList.get(0) != null) {
                        String timeSeconds = realRunningList.get(0).getSampleTimeSeconds();
                        timeSeconds = StringUtils.isEmpty(timeSeconds) ? "0" : timeSeconds;
                        // Example: if the shortest running task samples for 30 seconds, the client
                        // is told to refresh in 35 seconds. With no running task the hint stays 0.
                        toRefreshSeconds = Integer.parseInt(timeSeconds) + DELAY_SECONDS;
                    }
                    //正在运行中的任务集合大小和需要更新的任务集合大小不一致，说明当前运行中已经有运行出结果或者是超时的任务此时需要重新查询下当前的列表
                    if (realRunningList == null || runningList.size() != realRunningList.size()) {
                        flameGraphVOList = findFlameGraphVOs(userName,flameGraphVO);
                    }
                }
                map.put("flameGraphVOList", flameGraphVOList);
                map.put("toRefreshSeconds", toRefreshSeconds);
                findClusterEnv(map);
                response.setCode(0);
                response.setData(map);
            } else if (endPoint.equals("add")) {
                //计算火焰图数据
                if(!Boolean.getBoolean("isDBConfigured")){
                    response.setMsg(LangRes.get("FlameGraphHandler_0","Monitor未配置存储库"));
                    writeJson(JSONUtils.toString(response), exchange);
                    return;
                }
                FlameGraphVO flameGraphVOparam = null;
                String requestMethod = exchange.getRequestMethod();
                if (requestMethod.equalsIgnoreCase("post")) {
                    flameGraphVOparam = ExchangeVueUtils.parseJsonFromPost(exchange, FlameGraphVO.class);
                    //Monitor和应用部署在同一实例中，使用当前Monitor所属的应用名和ip
                    flameGraphVOparam.setAppName(Instance.getAppName());
                    flameGraphVOparam.setInstanceId(NetAddressUtils.getLocalIpAddress());
                } else {
                    flameGraphVOparam = new FlameGraphVO();
                    flameGraphVOparam.setAppName(Instance.getAppName());
                    flameGraphVOparam.setInstanceId(NetAddressUtils.getLocalIpAddress());
                    // The GET form takes event, sampleTimeSeconds and remark from the raw query.
                    // The remark is set only when present and non-empty; without a query string
                    // the fields stay unset, and isAddValid deals with them.
                    Map<String, String> queryMap = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                    if (queryMap != null) {
                        flameGraphVOparam.setEvent(queryMap.get("event"));
                        flameGraphVOparam.setSampleTimeSeconds(queryMap.get("sampleTimeSeconds"));
                        if (StringUtils.isNotEmpty(queryMap.get("remark"))) {
                            flameGraphVOparam.setRemark(queryMap.get("remark"));
                        }
                    }
                }
                //合法性检验
                if(!isAddValid(exchange,response,flameGraphVOparam)){
                    return;
                }
                // 参数冲突检验，判断当前节点是否已经存在正在运行或准备好的任务 select * from t_monitor_flamegraph where finstanceid = ? and ftaskStatus in ('ready','running');
                FlameGraphVO flameGraphVOparamForDB = new FlameGraphVO();
                flameGraphVOparamForDB.setInstanceId(flameGraphVOparam.getInstanceId());
                List<String> taskStatusList = new ArrayList<>();
                Collections.addAll(taskStatusList, Status.READY.toString(), Status.RUNNING.toString());
                flameGraphVOparamForDB.setTaskStatusList(taskStatusList);
                // getFromDB returns an empty VO when nothing matches. A non-empty id therefore
                // means this node already has a ready or running task, and the newest one by
                // create time is returned.
                FlameGraphVO flameGraphVOfromDB = getFromDB(null,flameGraphVOparamForDB);
                if (StringUtils.isNotEmpty(flameGraphVOfromDB.getId())) {
                    //CreateTime为yyyy-MM-dd HH:mm:ss
                    String createTime = flameGraphVOfromDB.getCreateTime();
                    // Drops a fractional-seconds suffix such as ".0" so the text fits the
                    // yyyy-MM-dd HH:mm:ss pattern passed to parseDate.
                    if(createTime.contains(".")) {
                        createTime = createTime.substring(0, createTime.lastIndexOf("."));
                    }
                    Date createTimeDate = DateUtils.parseDate(createTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
                    /*
                    createTime + sampleTime + DELAY_SECONDS 早于当前时间，则视为上一个任务已超时，设为失败状态后再生成新任务
                     */
                    Date expectFinishDate = DateUtils.addSeconds(createTimeDate, Integer.parseInt(flameGraphVOfromDB.getSampleTimeSeconds())+DELAY_SECONDS);
                    if (!expectFinishDate.before(new Date())) {
                        String msg = LangRes.get("FlameGraphHandler_2","节点（{0}）上一个火焰图任务仍在生成中，创建失败",flameGraphVOparam.getInstanceId());
                        response.setMsg(msg);
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                    //超时处理
                    flameGraphVOfromDB.setTaskStatus(Status.ERROR.toString());
                    String msg = LangRes.get("FlameGraphHandler_1","节点（{0}）火焰图异步任务运行失败",flameGraphVOfromDB.getInstanceId());
                    flameGraphVOfromDB.setErrorMsg(msg);
                    //更新taskStatus字段为error
                    updateFlameGraphVO(flameGraphVOfromDB);
                }
                //拼接参数
                flameGraphVOparam.setCreatorUser(userName);
                //抓取数据并插入数据库
                generateFlameGraph(flameGraphVOparam);
                LOGGER.info("insert into flameGraphTable success...");
                OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("FlameGraphHandler_9","火焰图管理"), LangRes.get("FlameGraphHandler_11","生成火焰图数据,类型:{0},实例:{1}",flameGraphVOparam.getEvent(),flameGraphVOparam.getInstanceId()));
                //采样结束DELAY_SECONDS秒后再去拉取结果数据
                SCHEDULED_EXECUTOR.schedule(new FlameGraphResultTask(flameGraphVOparam), Integer.parseInt(flameGraphVOparam.getSampleTimeSeconds())+DELAY_SECONDS, TimeUnit.SECONDS);
                response.setCode(0);
                // Nothing was put into the map on this path, so the data is empty.
                response.setData(map);
                String responseBody = JSONUtils.toString(response);
                writeJson(responseBody, exchange);
                // Returning here keeps the response from being written a second time by the common
                // writeJson below.
                return;
            } else if (endPoint.equals("viewError")) {
                //查看失败错误信息
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                FlameGraphVO flameGraphVOparam = new FlameGraphVO();
                flameGraphVOparam.setId(params.get("id"));
                // Only the id filter is set. An unknown id yields an empty VO, so the client gets
                // code 0 with an empty errorMsg.
                FlameGraphVO flameGraphVOfromDB = getFromDB(null, flameGraphVOparam);
                String errorMsg = "";
                if(StringUtils.isNotEmpty(flameGraphVOfromDB.getErrorMsg())){
                    errorMsg = flameGraphVOfromDB.getErrorMsg();
                }
                map.put("errorMsg",errorMsg);
                response.setCode(0);
                response.setData(map);
            } else if (endPoint.startsWith("view") || endPoint.startsWith("download")) {
                //查看火焰图和下载火焰图文件
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                // Loads one row by fid, including the stored graph text. For an unknown id every
                // field of the returned VO is null.
                FlameGraphVO flameGraphVOfromDB = getFileSource(params.get("id"));
                String flameGraphId = flameGraphVOfromDB.getFlameGraphId();
                // The stored graph is an HTML page, so it is sent as text/html both for viewing
                // and for download.
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                if (endPoint.startsWith("download")) {
                    // The download name joins app name, instance id and create time with
                    // underscores and ends in .html.
                    String fileName = flameGraphVOfromDB.getAppName()+"_"+flameGraphVOfromDB.getInstanceId()+"_"+flameGraphVOfromDB.getCreateTime()+".html";
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment;filename="+fileName);
                }
                // The system property monitor.flamegraph.iosource chooses the source. "redis"
                // streams the graph stored under the profiler id through FlameGraphs. Any other
                // value, "db" by default, sends the ffilesource column text.
                String iosource = System.getProperty("monitor.flamegraph.iosource","db");
                if (iosource.equalsIgnoreCase("redis")) {
                    try (InputStream is = FlameGraphs.getInputStream(flameGraphId)) {
                        // The content length is taken from available() on the stream before
                        // IOUtils.copy writes the body.
                        exchange.sendResponseHeaders(202, is.available());
                        IOUtils.copy(is, exchange.getResponseBody());
                    }
                } else {
                    String fileSource = flameGraphVOfromDB.getFileSource();
                    // The length is counted on the UTF-8 bytes rather than on the characters, so
                    // the declared length matches what is written for non-ASCII text.
                    byte[] fileBytes = fileSource.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(202, fileBytes.length);
                    exchange.getResponseBody().write(fileBytes);
                }
                // The exchange is closed and the method returns, so the JSON writer at the end is
                // skipped. The operation log is written after the body has been sent.
                exchange.close();
                //日志记录
                if (endPoint.startsWith("view")) {
                    OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("FlameGraphHandler_9","火焰图管理"), LangRes.get("FlameGraphHandler_12","查看火焰图数据,火焰图id:")+flameGraphId);
                } else {
                    OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("FlameGraphHandler_9","火焰图管理"), LangRes.get("FlameGraphHandler_13","下载火焰图数据,火焰图id:")+flameGraphId);
                }
                return;
            } else if (endPoint.equals("delete")) {
                //删除
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String id = params.get("id");
                // The returned row count is 0 when no row has this id. That case keeps code -1 and
                // adds an errorMsg naming the id.
                int size = deleteFlameGraphVO(id);
                if (size > 0) {
                    response.setCode(0);
                } else {
                    map.put("errorMsg","delete flameGraph error,fid="+id);
                }
                response.setData(map);
                // The operation is logged whether or not a row was deleted.
                OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("FlameGraphHandler_9","火焰图管理"), LangRes.get("FlameGraphHandler_14","删除火焰图数据,主键id:")+id);
            }
        } catch (Exception e) {
            // Any failure in a branch ends up here: number or date parse errors, missing
            // parameters, and KDException from the database helpers. The response becomes -1 with
            // the exception message and is written by the writeJson below.
            LOGGER.error("flameGraphException:{}", e.getMessage());
            response.setCode(-1);
            response.setMsg("flameGraph exception, message: "+e.getMessage());
        }
        // Common write for list, viewError, delete, unknown endpoints and caught failures. add
        // returns early on success, and view/download return early on success.
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Splits running tasks into those still within sample time plus the wait allowance and those
     * past it. The expired ones are marked error in one batch update, and the still-valid ones are
     * returned in input order.
     */
    private List<FlameGraphVO> updateTimeoutTask(List<FlameGraphVO> runningList) {
        if (CollectionUtils.isEmpty(runningList)) {
            // A null or empty input returns an empty list without touching the database.
            return Collections.emptyList();
        }
        List<FlameGraphVO> resultVOList = new ArrayList<>(runningList.size());
        List<FlameGraphVO> toUpdateVOList = new ArrayList<>(runningList.size());
        List<String> updateFidList = new ArrayList<>(runningList.size());

        for (FlameGraphVO tempFlameGraphVO : runningList) {
            // A non-numeric sample time throws NumberFormatException here. It is not caught in
            // this method and reaches handle0's catch.
            int sampleTimeSeconds = Integer.parseInt(tempFlameGraphVO.getSampleTimeSeconds());
            // With the default properties this is 50 seconds; it is read again for each task.
            int taskMaxWaitSeconds = getTaskMaxWaitSeconds();
            String createTime = tempFlameGraphVO.getCreateTime();

            Date createTimeDate = null;
            try {
                if (createTime.contains(".")) {
                    createTime = createTime.substring(0, createTime.lastIndexOf("."));
                }
                createTimeDate = DateUtils.parseDate(createTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
            } catch (ParseException e) {
                // A create time that cannot be parsed skips the task: it is neither kept nor
                // updated. The returned list is then shorter than the input, which makes the
                // caller query again.
                continue;
            }
            /*
            createTime + sampleTime + 最大等待时长 早于当前时间，则视为超时，设为失败状态
             */
            Date expectFinishDate = DateUtils.addSeconds(createTimeDate, sampleTimeSeconds+taskMaxWaitSeconds);
            if (expectFinishDate.before(new Date())) {
                updateFidList.add(tempFlameGraphVO.getId());
                toUpdateVOList.add(tempFlameGraphVO);
            } else {
                resultVOList.add(tempFlameGraphVO);
            }
        }

        //按照主键id（fid）更新这些数据的的相关状态
        if (CollectionUtils.isNotEmpty(toUpdateVOList)) {
            List<Object> updateList = new ArrayList<>(10);
            DBRequest dbRequest = new DBRequest();
            StringBuilder sb = new StringBuilder();

            // The statement gets one placeholder for each expired id, so every id is bound as a
            // parameter.
            sb.append("update t_monitor_flamegraph set ").append("ferrormsg = ?,")
                    .append("ftaskstatus = ?,").append("fupdatetime = ? ").append("where fid in (");

            // Parameters follow the SQL order: error message, status and update time first, then
            // the ids, which fill the IN placeholders.
            Collections.addAll(updateList,"Task time out", Status.ERROR.toString(), LocalDateTime.now());
            List<String> queryList = new ArrayList<>(updateFidList.size());

            // Adds one "?" and one id per expired task. For example, three ids give "where fid in
            // (?,?,?)" with three trailing parameters.
            for (int i = 0; i < updateFidList.size(); i++) {
                queryList.add("?");
                updateList.add(updateFidList.get(i));
            }

            String queryString = queryList.stream().collect(Collectors.joining(","));
            sb.append(queryString).append(")");
            String updateSql = sb.toString();

            DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql, updateList);
            dbRequest.setUpdateRequest(updateRequest);

            try {
                MetadataFactory.getStatement().executeUpdate(dbRequest);
            } catch (Exception e) {
                // Database failures are wrapped in KDException. It propagates to handle0, which
                // answers with a failure response.
                throw new KDException(BosErrorCode.paramError, e);
            }
        }

        return resultVOList;
    }

    /**
     * Starts an asynchronous profiler run for the requested event and duration, then stores the
     * returned id on the VO and inserts the row as running. The VO should have passed isAddValid
     * first, so the event is known and the sample time parses.
     */
    private void generateFlameGraph(FlameGraphVO flameGraphVOparam) {
        String flameGraphId = MyAsyncProfiler.execute(Integer.parseInt(flameGraphVOparam.getSampleTimeSeconds()), Collections.singletonList(Event.getValueOf(flameGraphVOparam.getEvent())));
        flameGraphVOparam.setFlameGraphId(flameGraphId);
        flameGraphVOparam.setTaskStatus(Status.RUNNING.toString());
        insertFlameGraphVO(flameGraphVOparam);
    }

    /**
     * Checks an add request in this order: node is registered, event is known, sample time is
     * present, sample time is in range. On the first failure it writes a failure response with a
     * localized message and returns false. A remark longer than 50 characters is cut to its first
     * 50 rather than rejected.
     */
    private boolean isAddValid(HttpExchange exchange,ApiResponse<Object> response,FlameGraphVO flameGraphVOparam) throws IOException {
        //合法性检验
        boolean isInstanceIdValid = validAppNameAndInstanceId(flameGraphVOparam);
        if (!isInstanceIdValid) {
            response.setMsg(LangRes.get("FlameGraphHandler_3","非法请求，已拦截"));
            writeJson(JSONUtils.toString(response), exchange);
            return false;
        }
        String event = flameGraphVOparam.getEvent();
        Event eventEnum = Event.getValueOf(event);
        if (eventEnum == null) {
            response.setMsg(LangRes.get("FlameGraphHandler_3","非法请求，已拦截"));
            writeJson(JSONUtils.toString(response), exchange);
            return false;
        }
        String sampleTimeSeconds = flameGraphVOparam.getSampleTimeSeconds();
        // The literal "undefined" is treated like a missing value, as a client may send it when no
        // duration was chosen.
        if (sampleTimeSeconds == null || sampleTimeSeconds.equalsIgnoreCase("undefined")) {
            response.setMsg(LangRes.get("FlameGraphHandler_4","采样时长不能为空"));
            writeJson(JSONUtils.toString(response), exchange);
            return false;
        }
        // A non-numeric value throws NumberFormatException. That propagates to handle0's catch,
        // which writes a failure response.
        int sampleTimeSecondsParam = Integer.parseInt(sampleTimeSeconds);
        // The upper bound is the configured maximum. For example, with a maximum of 300, a value
        // of 5 is rejected, 10 and 300 are accepted, and 301 is rejected.
        FlameConfigVO flameConfigVOfromDB = FlameConfigHandler.getFlameConfigVO();
        int maxSamplingDurationDB = Integer.parseInt(flameConfigVOfromDB.getMaxSampleTimeSeconds());
        if (sampleTimeSecondsParam < 10 || sampleTimeSecondsParam > maxSamplingDurationDB) {
            response.setMsg(LangRes.get("FlameGraphHandler_5","采样时长非法输入，请检查"));
            writeJson(JSONUtils.toString(response), exchange);
            return false;
        }
        //当输入过长时，取合理值，不提示
        if (StringUtils.isNotEmpty(flameGraphVOparam.getRemark()) && flameGraphVOparam.getRemark().length() > 50) {
            flameGraphVOparam.setRemark(flameGraphVOparam.getRemark().substring(0, 50));
        }
        return true;
    }

    /**
     * 查询注册的服务信息，获得集群环境下的节点信息供前端展示
     */
    private void findClusterEnv(Map<String, Object> map){
        // Sets are keyed by IP or IP:port, so several registrations on one host appear once.
        // appName2instanceIdList keeps a list per app, which can hold the same IP more than once.
        Set<String> appNames = new HashSet<>(8);
        Set<String> instanceIdSet = new HashSet<>(8);
        Set<String> ipPortSet = new HashSet<>(8);
        List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
        Map<String,List<String>> appName2instanceIdsMap = new HashMap<>(allNodeInfo.size());
        for(ServiceInfo tempServiceInfo : allNodeInfo){
            String tempAppName = tempServiceInfo.getAppName();
            appNames.add(tempAppName);
            instanceIdSet.add(tempServiceInfo.getIp());
            ipPortSet.add(tempServiceInfo.getIp()+":"+tempServiceInfo.getMonitorPort());
            List<String> tempInstanceIdSet = appName2instanceIdsMap.get(tempAppName);
            if(tempInstanceIdSet == null){
                tempInstanceIdSet = new ArrayList<>(4);
                // The new list is stored before it is filled. Later entries for the same app find
                // it through get and append to it in place.
                appName2instanceIdsMap.putIfAbsent(tempAppName,tempInstanceIdSet);
            }
            tempInstanceIdSet.add(tempServiceInfo.getIp());
        }
        map.put("appNames",appNames);
        map.put("instanceIdList",instanceIdSet);
        map.put("ipPortList",ipPortSet);
        map.put("appName2instanceIdList",appName2instanceIdsMap);
        FlameConfigVO flameConfigVOfromDB = FlameConfigHandler.getFlameConfigVO();
        map.put("maxStoreDays",flameConfigVOfromDB.getMaxStoreDays());
        map.put("maxSampleTimeSeconds",flameConfigVOfromDB.getMaxSampleTimeSeconds());
        // The front end gets both the support flag and the raw os.arch value.
        map.put("isOSSupport",isOSSupport());
        map.put("isOSArch", System.getProperty("os.arch"));
    }

    /**
     * Reads the classpath resource flame/flame.json line by line and parses it with fastjson. It
     * returns true only if the os.arch property exactly equals an entry of its
     * supportedArchitectures array, for example "amd64". A read failure is logged, and parsing
     * continues on whatever text was gathered.
     */
    private boolean isOSSupport() {
        boolean support = false;
        String osArch = System.getProperty("os.arch");
        StringBuilder sb = new StringBuilder();
        try(InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("flame/flame.json");
            InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
            BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            LOGGER.error("can not read flame/flame.json!", e);
        }
        JSONObject allJSONObject = JSON.parseObject(sb.toString());
        JSONArray supportedArchitectures = (JSONArray) allJSONObject.get("supportedArchitectures");
        for (Object architecture : supportedArchitectures) {
            if (architecture.equals(osArch)) {
                support = true;
                break;
            }
        }
        return support;
    }

    /**
     * 将火焰图任务记录插入t_monitor_flamegraph表
     * @param flameGraphVO 火焰图任务数据
     * @return 插入的行数
     */
    private int insertFlameGraphVO(FlameGraphVO flameGraphVO) {
        // The id from DB.genLongId is written back to the VO. The scheduled result task and later
        // updates can then address the row by fid.
        DBRequest dbRequest = new DBRequest();
        long id = DB.genLongId("t_monitor_flamegraph");
        flameGraphVO.setId(String.valueOf(id));
        String insertSql = "insert into t_monitor_flamegraph(fid,fevent,fappname,finstanceid,fflamegraphid,fremark,fcreatoruser,ftaskstatus,fsampletimeseconds,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
        List<Object> insertList = new ArrayList<>(10);
        // Values follow the column list. An empty remark is stored as a single space, sample time
        // as an integer, and create time as the current time.
        Collections.addAll(insertList, id,flameGraphVO.getEvent(),flameGraphVO.getAppName(),flameGraphVO.getInstanceId(),flameGraphVO.getFlameGraphId(),StringUtils.isEmpty(flameGraphVO.getRemark()) ? " " : flameGraphVO.getRemark(),flameGraphVO.getCreatorUser(),flameGraphVO.getTaskStatus(),Integer.parseInt(flameGraphVO.getSampleTimeSeconds()),
                LocalDateTime.now());
        DBRequest.InsertRequest insertRequest  = new DBRequest.InsertRequest(insertSql,insertList);
        dbRequest.setInsertRequest(insertRequest);
        try {
            int insertSize = MetadataFactory.getStatement().executeInsert(dbRequest);
            return insertSize;
        }catch (Exception e) {
            throw new KDException(BosErrorCode.paramError,e);
        }
    }

    /**
     * Updates one row by fid. Flame graph id, task status and update time are always set.
     * ferrormsg and ffilesource are set only when the VO carries non-empty values; otherwise the
     * stored text stays. It is public and static, so it can be called without a handler instance.
     */
    public static int updateFlameGraphVO(FlameGraphVO flameGraphVO) {
        List<Object> updateList = new ArrayList<>(4);
        DBRequest dbRequest = new DBRequest();
        StringBuilder sb = new StringBuilder();
        // Each SET piece ends with a comma, and fupdatetime closes the list. Optional pieces can
        // therefore be inserted in between without breaking the syntax.
        sb.append("update t_monitor_flamegraph set ").append("fflamegraphid = ?,").append("ftaskstatus = ?,");
        Collections.addAll(updateList,flameGraphVO.getFlameGraphId(),flameGraphVO.getTaskStatus());
        if(StringUtils.isNotEmpty(flameGraphVO.getErrorMsg())){
            sb.append("ferrormsg = ?,");
            updateList.add(flameGraphVO.getErrorMsg());
        }
        if(StringUtils.isNotEmpty(flameGraphVO.getFileSource())){
            sb.append("ffilesource = ?,");
            updateList.add(flameGraphVO.getFileSource());
        }
        sb.append("fupdatetime = ? ");
        sb.append("where fid = ?");
        String updateSql = sb.toString();

        // Update time and fid are added last, matching the order of the final two placeholders.
        Collections.addAll(updateList,LocalDateTime.now(),flameGraphVO.getId());
        DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql,updateList);
        dbRequest.setUpdateRequest(updateRequest);
        try {
            int updateSize = MetadataFactory.getStatement().executeUpdate(dbRequest);
            return updateSize;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError,e);
        }
    }

    /**
     * 根据isDBConfigured状态判断是否从DB库查询，若为是则走数据库带回，否则返回null
     */
    public List<FlameGraphVO> findFlameGraphVOs(String userName, FlameGraphVO flameGraphVO) throws Exception {
        if (Boolean.getBoolean("isDBConfigured")) {
            //搜索DB
            return findListFromDB(userName, flameGraphVO);
        } else {
            // null rather than an empty list. handle0's list branch passes this through
            // CollectionUtils.isNotEmpty and puts it into the response as is.
            return null;
        }
    }

    /**
     * 从DB库中查询火焰图任务列表
     * @param userName 根据用户名查询
     * @param flameGraphVO 根据条件进行动态查询字段
     */
    private List<FlameGraphVO> findListFromDB(String userName, FlameGraphVO flameGraphVO) {
        // The query always filters by creator user. It then adds an "and" condition for each
        // non-empty app name, instance id, event and remark, and sorts newest first. A null filter
        // VO lists all of the user's tasks.
        DBRequest dbRequest = new DBRequest();
        StringBuilder sb = new StringBuilder();
        String querySql = "select fid,fevent,fappname,finstanceid,fremark,fcreatetime"
                +",fcreatoruser,ftaskstatus,fflamegraphid,fsampletimeseconds,fupdatetime"
                +" from t_monitor_flamegraph where fcreatoruser = ?";
        sb.append(querySql);
        List<String> queryList = new ArrayList<>(10);
        queryList.add(userName);
        if(flameGraphVO != null){
            if (StringUtils.isNotEmpty(flameGraphVO.getAppName())) {
                sb.append(" and fappname = ?");
                queryList.add(flameGraphVO.getAppName());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getInstanceId())) {
                sb.append(" and finstanceid = ?");
                queryList.add(flameGraphVO.getInstanceId());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getEvent())) {
                sb.append(" and fevent = ?");
                queryList.add(flameGraphVO.getEvent());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getRemark())) {
                sb.append(" and fremark like ? ");
                // The explicit escape clause is added only for DM and Oracle, as decided by
                // needContainEscape. Other databases rely on their default handling of backslash.
                if (needContainEscape()) {
                    sb.append(" escape '\\' ");
                }
                String remark = flameGraphVO.getRemark();
                // Example: the remark 50% becomes the pattern %50\%%, so the percent sign is
                // matched literally inside a contains-style search.
                remark = remark.replace("%","\\%");
                queryList.add("%" + remark + "%");
            }
        }
        sb.append(" order by fcreatetime desc");
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
        List<FlameGraphVO> resultList = null;
        try {
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            // Error message and file source are not selected, so those fields stay unset in list
            // entries. The large graph text is not loaded for a listing.
            resultList = new ArrayList<>(retunList.size());
            for (Result row : retunList) {
                FlameGraphVO tempFlameGraphVO = new FlameGraphVO();
                tempFlameGraphVO.setId(row.getString("fid"));
                tempFlameGraphVO.setRemark(row.getString("fremark"));
                tempFlameGraphVO.setEvent(row.getString("fevent"));
                tempFlameGraphVO.setInstanceId(row.getString("finstanceid"));
                tempFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
                tempFlameGraphVO.setSampleTimeSeconds(row.getString("fsampletimeseconds"));
                tempFlameGraphVO.setAppName(row.getString("fappname"));
                tempFlameGraphVO.setUpdateTime(row.getString("fupdatetime"));
                tempFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
                tempFlameGraphVO.setCreatorUser(row.getString("fcreatoruser"));
                tempFlameGraphVO.setTaskStatus(row.getString("ftaskstatus"));
                resultList.add(tempFlameGraphVO);
            }
            return resultList;
        }catch (Exception e) {
            throw new KDException(BosErrorCode.paramError,e);
        }
    }

    /**
     * oracle,达梦需要转义的数据库,否则sql脚本会无法识别百分号
     */
    private boolean needContainEscape(){
        // If the database config cannot be read, no escape clause is added.
        DBConfig dbConfig = null;
        try {
            dbConfig = DBHelper.getDbConfig();
        }catch (Exception e) {
            return false;
        }
        Integer dbType = dbConfig.getDbType();
        // Compares the configured type code with the DM and Oracle codes. Every other database
        // type returns false.
        return dbType.intValue() == DBType.DM.getValue() || dbType.intValue() == DBType.Oracle.getValue();
    }

    /**
     * 根据id主键进行删除
     */
    private int deleteFlameGraphVO(String fid) {
        // Returns the affected row count. Unlike the other helpers, database exceptions are not
        // wrapped here and reach handle0's catch unchanged.
        List<Object> deleteList = new ArrayList<>(1);
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_flamegraph where fid = ?";
        deleteList.add(fid);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql,deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest);
    }

    private FlameGraphVO getFileSource(String fid) {
        // Only the first row is mapped. Without a match the fields stay null, and the
        // view/download branch works on those nulls.
        FlameGraphVO resultFlameGraphVO = new FlameGraphVO();
        List<Object> queryList = new ArrayList<>(1);
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,fappname,finstanceid,fcreatetime,fflamegraphid,ffilesource"
                +" from t_monitor_flamegraph where fid = ?";
        queryList.add(fid);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        try {
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            if (CollectionUtils.isNotEmpty(retunList)) {
                Result row = retunList.get(0);
                resultFlameGraphVO.setId(row.getString("fid"));
                resultFlameGraphVO.setAppName(row.getString("fappname"));
                resultFlameGraphVO.setInstanceId(row.getString("finstanceid"));
                resultFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
                resultFlameGraphVO.setFileSource(row.getString("ffilesource"));
                resultFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
            }
            return resultFlameGraphVO;
        }catch (Exception e) {
            throw new KDException(BosErrorCode.paramError,e);
        }
    }

    /**
     * 按条件查询最新的一条火焰图任务数据
     * @param flameGraphVO 查询条件，为空的字段不参与查询
     */
    private FlameGraphVO getFromDB(String userName, FlameGraphVO flameGraphVO) {
        // Conditions are gathered in queryParamSb and joined with "and". A where clause is added
        // only if at least one condition exists. Results are ordered by create time descending,
        // and only the first, newest row is mapped; with no match an empty VO comes back.
        FlameGraphVO resultFlameGraphVO = new FlameGraphVO();
        List<Object> queryList = new ArrayList<>(10);
        DBRequest dbRequest = new DBRequest();
        StringBuilder sb = new StringBuilder();
        String querySql = "select fid,fevent,fappname,finstanceid,fremark,fcreatetime"
                +",fcreatoruser,ftaskstatus,fflamegraphid,fsampletimeseconds,fupdatetime,ferrormsg"
                +" from t_monitor_flamegraph";
        sb.append(querySql);
        StringBuilder queryParamSb = new StringBuilder();
        if (flameGraphVO != null) {
            if (StringUtils.isNotEmpty(flameGraphVO.getInstanceId())) {
                queryParamSb.append(" finstanceid = ?");
                queryList.add(flameGraphVO.getInstanceId());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getAppName())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                queryParamSb.append(" finstanceid = ?");
                queryList.add(flameGraphVO.getAppName());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getEvent())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                queryParamSb.append(" fevent = ?");
                queryList.add(flameGraphVO.getEvent());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getTaskStatus())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                queryParamSb.append(" ftaskstatus = ?");
                queryList.add(flameGraphVO.getTaskStatus());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getId())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                queryParamSb.append(" fid = ?");
                queryList.add(flameGraphVO.getId());
            }
            if (StringUtils.isNotEmpty(flameGraphVO.getRemark())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                queryParamSb.append(" fremark like ?");
                queryList.add("%" + flameGraphVO.getRemark() + "%");
            }

            if (CollectionUtils.isNotEmpty(flameGraphVO.getTaskStatusList())) {
                if (queryParamSb.length() > 0) {
                    queryParamSb.append(" and ");
                }
                // Builds one placeholder per status and then trims the trailing comma. For
                // example, READY and RUNNING give "ftaskstatus in (?,?)". An empty list never gets
                // here, because of the isNotEmpty check.
                queryParamSb.append(" ftaskstatus in (");
                StringBuilder taskStatusPlaceholder = new StringBuilder();
                for (String tempStatus : flameGraphVO.getTaskStatusList()) {
                    taskStatusPlaceholder.append("?,");
                    queryList.add(tempStatus);
                }
                String taskStatusPlaceholderStr = taskStatusPlaceholder.substring(0,taskStatusPlaceholder.length()-1);
                queryParamSb.append(taskStatusPlaceholderStr).append(")");
            }
        }
        if (StringUtils.isNotEmpty(userName)) {
            if (queryParamSb.length() > 0) {
                queryParamSb.append(" and ");
            }
            sb.append(" fcreatoruser = ?");
            queryList.add(userName);
        }

        // With no conditions at all the query has no where clause, and the newest row in the table
        // is returned.
        if (queryParamSb.length() > 0) {
            sb.append(" where ").append(queryParamSb);
        }

        sb.append(" order by fcreatetime desc");
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
        try {
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            if (CollectionUtils.isNotEmpty(retunList)) {
                // The first row is the latest by create time, because of the descending order
                // added above.
                Result row = retunList.get(0);
                resultFlameGraphVO.setAppName(row.getString("fappname"));
                resultFlameGraphVO.setSampleTimeSeconds(row.getString("fsampletimeseconds"));
                resultFlameGraphVO.setUpdateTime(row.getString("fupdatetime"));
                resultFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
                resultFlameGraphVO.setCreatorUser(row.getString("fcreatoruser"));
                resultFlameGraphVO.setTaskStatus(row.getString("ftaskstatus"));
                resultFlameGraphVO.setId(row.getString("fid"));
                resultFlameGraphVO.setRemark(row.getString("fremark"));
                resultFlameGraphVO.setEvent(row.getString("fevent"));
                resultFlameGraphVO.setInstanceId(row.getString("finstanceid"));
                resultFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
                resultFlameGraphVO.setErrorMsg(row.getString("ferrormsg"));
            }
            return resultFlameGraphVO;
        }catch (Exception e) {
            throw new KDException(BosErrorCode.paramError,e);
        }
    }

    /**
     * 应对非法请求，检验传参是有效
     */
    private boolean validAppNameAndInstanceId(FlameGraphVO flameGraphVO) {
        // Returns true only when some registered service has exactly the VO's app name and an IP
        // equal to its instance id. equals is called on the service's values, so a null field in
        // the VO never matches.
        List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
        for(ServiceInfo tempServiceInfo : allNodeInfo){
            if(tempServiceInfo.getAppName().equals(flameGraphVO.getAppName()) && tempServiceInfo.getIp().equals(flameGraphVO.getInstanceId())){
                return true;
            }
        }
        return false;
    }


    /**
     * 获取拉取结果数据的最大等待次数，用于计算重置running状态为error的最大运行时长
     * @return 默认是9
     */
    static int getTaskMaxWaitTimes() {
        // Integer.getInteger reads the system property. It falls back to 9 when the property is
        // absent or not a valid integer.
        return Integer.getInteger("monitor.flamegraph.resulttask.maxWaitTimes", 9);
    }

    static int getTaskMaxWaitSeconds() {
        // Example with the defaults: 5 + 9 × 5 = 50 seconds. updateTimeoutTask adds this to a
        // task's sample time before declaring it timed out.
        return DELAY_SECONDS + getTaskMaxWaitTimes()*WAIT_UNIT;
    }
}
