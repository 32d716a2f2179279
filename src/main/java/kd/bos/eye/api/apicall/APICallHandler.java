/*
 * Builds the API monitoring overview by merging call statistics from a storage backend with API
 * registrations, then typing, filtering and ranking them. It returns a top-five chart by time, a
 * top-five chart by count and the full list. Registrations come from the t_monitor_api_metadata
 * table when a database is configured, and otherwise from an MC data service. Each step in handle0
 * mutates the shared apiStatsList in place, so order matters: descriptions are attached before the
 * type filter, and filterDataToAPI sets apiName before the charts and the name filter read it.
 * Both charts are cut before the apiName filter runs, so the charts ignore that filter.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.Row;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class APICallHandler extends AbstractHttpHandler{

    private static final Log log = LogFactory.getLog(APICallHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";

    /**
     * Data-center id sent to the MC service, scoped per cluster by prefixing the cluster name.
     */
    private static final String API_METADATA_DCID = Instance.getClusterName()+"apiMetadata";
    /**
     * Backend chosen by the system property apm.gov.invoke.report.storage.type, elasticsearch by
     * default; the resulting storage is protected so subclasses such as the detail handler query
     * the same backend.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    protected static final Storage storage = StorageFactory.getStorage(storageType);

    private static final String TIME = "time";
    private static final String COUNT = "count";
    private static final String SIGNATURE = "signature";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException{

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ApiResponse response = new ApiResponse();
        Map<String, Object> retMap = new HashMap<>(3);

        // When API call monitoring is switched off, replies with code 0 and names the config key
        // that controls it, without touching storage or the database.
        if(!GovernConfigs.getApicallEnable()){
            response.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.apicall.enable");
            response.setData(retMap);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", API_METADATA_DCID);
        List<Map<String, Object>> apiStatsList = new ArrayList<>(32);

        Map<String, Object> apiMap;

        Map<String, String> params = getParams(exchange, false);
        String start = params.get("start");
        String end = params.get("end");
        String apiNameFilter = params.get("apiName");
        String apiName = "";
        String name = apiName;
        String apiType = params.get("apiType");

        boolean notEmpty = StringUtils.isNotEmpty(name);
        boolean dbIsConfigured = false;

        try {
            if (DBHelper.dbIsConfigured()) {
                dbIsConfigured = true;
            }

            Set<String> apiSet = new HashSet<>(16);
            Map<String, String> apiDescConfigs = queryApi(name,apiSet);

            if(!notEmpty && !apiSet.isEmpty()){
                apiName = String.join("@@",apiSet);
            }

            // Stats come back keyed by API signature, with per-API count and time figures that the
            // merge steps below read.
            Map<String, Map<String, Object>> stats = storage.apiCallStats(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), apiName, "");

            if(dbIsConfigured){
                // Database path: start from the registered rows with their stats attached, then
                // add APIs that have stats but no registration row.
                Map<String, Map<String, Object>> dbMap = getApiMetadataFromDB(stats,name);
                covert(dbMap,stats);
                // covert后，从数据库组装统计的数据
                for (Map.Entry<String, Map<String, Object>> entry : dbMap.entrySet()) {
                    apiMap = entry.getValue();
                    String signature = (String) apiMap.get(SIGNATURE);
                    // A registered API with no calls in the window has no count, so it is left out
                    // of the list.
                    if(apiMap.get(COUNT) == null) {
                        continue;
                    }
                    apiMap.put("desc","");
                    apiStatsList.add(apiMap);
                }

            }else{
                // Without a database, the MC service supplies registrations as JSON strings.
                List<String> list = (List<String>) MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);

                // The MC list is capped by monitor.apicall.limit.db.count, which defaults to 10000
                // here but to 2000 in the database query; with the default, 12000 entries become
                // 10000.
                int subCount = Integer.getInteger("monitor.apicall.limit.db.count", 10000);
                int size = list.size() > subCount ? subCount : list.size();
                list = list.subList(0, size);
                for (String mapStr : list) {
                    // Blank entries and the literal text null are skipped before JSON parsing.
                    if (!StringUtils.isEmpty(mapStr) && !"null".equalsIgnoreCase(mapStr)) {
                        Map<String, Object> cast = JSONUtils.cast(mapStr, Map.class);

                        // 如果签名为空 直接跳过
                        if(!cast.containsKey(SIGNATURE)) {
                            continue;
                        }

                        // 从存储的数据中更新mc返回的统计数据
                        setStats(cast,stats);
                        String signature = (String) cast.get(SIGNATURE);
                        cast.put("desc", "");
                        apiStatsList.add(cast);
                    }
                }
            }
            // Entries whose signature has a configured description take it as desc; the others
            // keep the empty desc set above.
            formatData(apiStatsList,apiDescConfigs);

            filterApiListByapiType(apiStatsList,apiType);

            // 过滤后，API名就是signature的值
            filterDataToAPI(apiStatsList);

            // Each sort reorders the whole list descending, so after both sorts the returned
            // apiStatsList is ordered by count.
            sort(apiStatsList,TIME);
            retMap.put(TIME, top5(apiStatsList, TIME));

            sort(apiStatsList,COUNT);
            retMap.put(COUNT, top5(apiStatsList, COUNT));

            if(StringUtils.isNotEmpty(apiNameFilter)){
                filterApiListByapiName(apiStatsList,apiNameFilter);
            }

            retMap.put("apiStatsList", apiStatsList);
            response.setData(retMap);
            response.setCode(0);

        } catch (Exception e) {
            response.setCode(-1);
            // A KDException with error code 626 yields code -1 with no message and nothing logged.
            // Other KDExceptions point the user at the repository configuration, and all other
            // exceptions carry their own message.
            if(e instanceof KDException){
                if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                    log.error("查询异常,请在Monitor-系统配置-存储库配置中配置好Monitor的存储库:", e);
                    response.setMsg(LangRes.get("APICallHandler_0","Query exception, please configure Monitor's repository in Monitor-System Configuration-Repository Configuration"));
                }
            }else{
                log.error("API监控查询异常，异常信息：", e);
                response.setMsg(LangRes.get("APICallHandler_1","API monitoring query exception, exception information:" + e.getMessage()));
            }

        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Case-insensitive substring match on apiName, so the filter User keeps getUserInfo and
     * removes orderList; entries whose apiName is null are kept.
     */
    private void filterApiListByapiName(List<Map<String, Object>> apiStatsList,String apiNameFilter) {
        Iterator<Map<String, Object>> iterator = apiStatsList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            String apiName = (String) map.get("apiName");
            if (apiName != null && !apiName.toLowerCase().contains(apiNameFilter.toLowerCase())) {
                iterator.remove();
            }
        }
    }

    /**
     * Walks backwards so that remove(i) does not shift entries still to be visited. Web keeps only
     * entries of type http and relabels them Web, and RPC keeps every other type and relabels it
     * RPC. Any other non-null apiType leaves the list untouched.
     */
    private void filterApiListByapiType(List<Map<String, Object>> apiStatsList,String apiType) {
        for (int i = apiStatsList.size() - 1; i >= 0; i--) {
            if (apiType.equals("Web")) {
                if (!apiStatsList.get(i).get("type").equals("http")) {
                    apiStatsList.remove(i);
                } else {
                    apiStatsList.get(i).put("type", "Web");
                }
            } else if (apiType.equals("RPC")) {
                if (apiStatsList.get(i).get("type").equals("http")) {
                    apiStatsList.remove(i);
                } else {
                    apiStatsList.get(i).put("type", "RPC");
                }
            }
        }
    }


    /**
     * Drops entries whose signature contains /kapi/, and copies the signature into apiName for the
     * rest; the name filter and the chart labels read that apiName.
     */
    private void filterDataToAPI(List<Map<String, Object>> apiStatsList) {
        Iterator<Map<String, Object>> iterator = apiStatsList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            String signature = (String) map.get(SIGNATURE);
            if (signature != null && signature.contains("/kapi/")) {
                iterator.remove();
            }else{

                map.put("apiName", signature);
            }
        }
    }

    /**
     * Does nothing when no descriptions are configured; otherwise each entry must carry a
     * signature, since toString is called on it for the lookup.
     */
    private void formatData(List<Map<String, Object>> list,Map<String, String> config){
        if(!config.isEmpty()){
            for (Map<String, Object> apiMap : list) {
                // 组装API描述
                String apiName = apiMap.get("signature").toString();
                String desc = config.get(apiName);
                if(desc != null){
                    apiMap.put("desc", desc);
                }
            }
        }
    }

    /**
     * 按条件从API元数据表查询api的注册数据
     */
    private Map<String, Map<String, Object>> getApiMetadataFromDB(Map<String, Map<String, Object>> statsMap,String name){

        // The row limit comes from monitor.apicall.limit.db.count, 2000 by default here, and its
        // value is appended directly into the top clause.
        int apiCount = Integer.getInteger("monitor.apicall.limit.db.count", 2000);
        boolean isAppSplit = false;
        // In app-split deployments, rows whose appid is blank are excluded.
        if(Instance.isAppSplit()){
            isAppSplit = true;
        }

        DBRequest dbRequest = new DBRequest();
        List queryList = new ArrayList(1);
        StringBuilder querySqlBuilder = new StringBuilder();
        querySqlBuilder.append("select top ")
                .append(apiCount)
                .append(",0" )
                .append(" a.fapiname,a.ftype,a.fappid")
                .append(" from t_monitor_api_metadata a ").append(" where a.fclustername = ? ")
                .append(isAppSplit ? "and a.fappid !=' '" : "");
        if(StringUtils.isNotEmpty(name)){
            querySqlBuilder.append(" and fapiname like '%").append(name).append("%'");
        }
        // The cluster name is the only bound parameter and fills the fclustername placeholder.
        queryList.add(Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySqlBuilder.toString(), queryList));
        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);

        Map<String, Map<String, Object>> resultMap = new HashMap(8);

        for (Result row : retunList) {
            Map<String, Object> map = new HashMap(4);
            String apiName = row.getString("fapiname");
            String type = row.getString("ftype");
            String appId = row.getString("fappid");
            map.put("signature", apiName);
            map.put("type", type);
            map.put("appId", appId);

            // Count and time are attached only when the stats map has this API, and handle0 later
            // uses a missing count to skip uncalled APIs.
            Map<String, Object> statMap = statsMap.get(apiName);
            if(statMap != null){
                map.put("count", statMap.get("count"));
                map.put("time", statMap.get("time"));
            }

            // Keyed by API name, so when the table holds a name twice, the last row wins.
            resultMap.put(apiName, map);
        }

        return  resultMap;
    }

    /**
     * 如果统计数据中包含了dbMap中不存在的api，将其加入dbMap
     */

    private void covert(Map<String, Map<String, Object>> dbMap,Map<String, Map<String, Object>> statsMap) {

        // Additions are collected separately and merged after the loop. The stats value map itself
        // is reused and gains a signature entry, so the same map object is shared by both
        // structures.
        Map<String, Map<String, Object>> addMap = new HashMap<>();

        for (Map.Entry<String, Map<String, Object>> entry : statsMap.entrySet()) {
            String key = entry.getKey();
            if (!dbMap.containsKey(key)) {
                Map<String, Object> signatureMap = entry.getValue();
                signatureMap.put(SIGNATURE,key);
                addMap.put(key, signatureMap);
            }
        }

        dbMap.putAll(addMap);
    }


    /**
     * Scans the stats map linearly for the key equal to this source's signature. On a match, all
     * fields of that stats entry overwrite the source's and the scan stops; with no match, the
     * source keeps its MC values.
     */
    private void setStats(Map<String, Object> sourceMap, Map<String, Map<String, Object>> statsMap) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = statsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            if (sourceMap.get(SIGNATURE).toString().equals(key)) {
                sourceMap.putAll(value);
                break;
            }
        }
    }

    /**
     * Descending comparator on the given field, where a missing value counts as 0. Values are
     * truncated to int before comparing, so 3.9 and 3.1 tie.
     */
    private void sort(List<Map<String, Object>> list, String type) {
        list.sort((o1, o2) -> {
            Object value1 = o1.get(type);
            if(value1 == null) {
                value1 = 0D;
            }
            Object value2 = o2.get(type);
            if(value2 == null) {
                value2 = 0D;
            }
            int firstValue = ((Number) value1).intValue();
            int secondValue = ((Number) value2).intValue();
            return secondValue - firstValue;
        });
    }

    /**
     * Reads the first five entries of the already sorted list, or fewer if the list is shorter,
     * into parallel arrays. xAxis holds the value as a whole-number double, and yAxis holds desc
     * when it is non-blank, else apiName.
     */
    private Map<String, Object> top5(List<Map<String, Object>> list, String type) {

        Map<String, Object> temp = new HashMap<>(2);
        int min = Math.min(list.size(), 5);
        Object[] xAxis = new Object[min];
        Object[] yAxis = new Object[min];

        for (int i = 0; i < min; i++) {
            Map<String, Object> map = list.get(i);
            Object o = map.get(type);
            xAxis[i] = o == null ? 0D : (double) ((Number) o).intValue();

            yAxis[i] = map.get("apiName");
            Object desc = map.get("desc");
            if(desc != null && StringUtils.isNotEmpty(desc.toString())){
                yAxis[i] = desc;
            }else{
                yAxis[i] = map.get("apiName");
            }
        }

        // Y轴名称超过50字符时截取并加上...
        for (int i = 0; i < yAxis.length; i++) {
            // For example, a 60-character label becomes its first 50 characters plus three dots,
            // 53 characters in all.
            if(yAxis[i].toString().length() > 50){
                String str = yAxis[i].toString().substring(0, 50) + "...";
                yAxis[i] = str;
            }
        }

        temp.put("xAxis",xAxis);
        temp.put("yAxis",yAxis);
        return temp;
    }

    /**
     * Reads API names and descriptions for the current cluster; without a name filter, only rows
     * with a non-null fdesc are read. Names go into apiSet only when a filter is given, and the
     * returned map holds only APIs that have a description.
     */
    private Map<String,String> queryApi( String apiName,Set<String> apiSet) {

        boolean filterApiName = StringUtils.isNotEmpty(apiName);
        StringBuilder sql = new StringBuilder("select fapiname,fdesc from t_monitor_api_metadata where fclustername = ? ");

        if(filterApiName){
            sql.append("and fapiname like '%").append(apiName).append("%' or fdesc like '%").append(apiName).append("%'");
        }else{
            sql.append(" and fdesc is not null ");
        }
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(),Collections.singletonList(Instance.getClusterName())));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        Map<String,String> result = new HashMap<>(results.size());

        results.forEach(item -> {
            Row row = (Row) item;
            Map<String, Object> map = row.getMap();
            String metadataApiName = map.get("fapiname").toString();
            if(filterApiName){
                apiSet.add(metadataApiName);
            }
            Object desc = map.get("fdesc");
            if(desc != null) {
                result.put(metadataApiName,String.valueOf(desc));
            }
        });

        return result;
    }
}
