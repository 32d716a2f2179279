/*
 * Gathers per-API call statistics for a time window and ranks them for the dashboard. query loads
 * API descriptions from the metadata table and fetches count and response-time stats from the
 * configured storage. It joins these with API metadata taken from the local metadata database when
 * one is configured, or from the MC data service otherwise. After attaching descriptions it sorts
 * the merged entries by time or count, largest first, and cuts them to N parallel value and label
 * arrays. Any exception is logged and yields an empty result map.
 */
package kd.bos.eye.api.dashboard.metrics.query.api;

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
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * API调用Top N查询
 */
public class APITopNQuery {
    private final static Log log = LogFactory.getLog(APISlowTopNMetricsHandler.class);
    /**
     * Path of the MC service that returns stored API metadata as JSON strings when no local
     * metadata database is configured.
     */
    private final static String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
    /**
     * Data-collection id sent to that service, formed by appending "apiMetadata" to the cluster
     * name.
     */
    private final static String API_METADATA_DCID = Instance.getClusterName() +"apiMetadata";
    /**
     * Storage backend for call statistics, chosen once from the apm.gov.invoke.report.storage.type
     * system property and defaulting to elasticsearch.
     */
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    protected static final Storage storage = StorageFactory.getStorage(storageType);
    private final static String TIME = "time";
    private final static String COUNT = "count";
    private final static String SIGNATURE = "signature";
    private final static String TOPN_PARA_KEY = "topn";
    private final static String TOP_TYPE_PARA_KEY = "topType";
    private final static String TOP_HOT_API_TYPE = "hot";
    private final static String TOP_SLOW_API_TYPE = "slow";
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns a map with one key, "time" for the slow type or "count" for the hot type, whose
     * value holds parallel xAxis values and yAxis labels of at most topN entries. A type matching
     * neither handler constant, or any failure, gives an empty map.
     */
    public static Map<String, Object> query(Date start, Date end, String topTypeInput, int topN) {
        Map<String, Object> retMap = new HashMap<>(3);
        // /kapi/app/mc/DataSaveGetService 调用其它服务接口的参数
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", API_METADATA_DCID);
        List<Map<String, Object>> ret = new ArrayList<>(32);
        // apiName and apiType start empty, so as written every API in the cluster is queried and
        // no type filter is applied below.
        String apiName = null;
        boolean notEmpty = StringUtils.isNotEmpty(apiName);
        String apiType = "";
        String topType = topTypeInput;
        //判断是否配置了元数据的本地库
        boolean dbIsConfigured = false;
        try {
            if (DBHelper.dbIsConfigured()) {
                dbIsConfigured = true;
            }
            //这里会根据查询条件来查询
            Set<String> apiSet = new HashSet<>(16);
            // With no name filter, this maps each API that has a description to that description
            // and leaves apiSet untouched.
            Map<String, String> apiDescConfigs = queryApi(apiName, apiSet);
            //查询所有API得统计信息
            if (!notEmpty && !apiSet.isEmpty()) {
                apiName = String.join("@@", apiSet);
            }

            // Stats come back keyed by API signature, each holding fields such as count and time;
            // a null end means up to now.
            Map<String, Map<String, Object>> stats = storage.apiCallStats(start, end == null ? new Date() : end, apiName, apiType);
            //从db库获取接口得元数据然后拿key去查询
            if (dbIsConfigured) {
                // Metadata rows keyed by API name pick up count and time from the matching stats
                // entry. covert then adds stats entries that have no metadata row, so APIs that
                // were called but not registered still rank.
                Map<String, Map<String, Object>> dbMap = getApiMetadataFromDB(stats, apiName);
                covert(dbMap, stats);
                for (Map.Entry<String, Map<String, Object>> entry : dbMap.entrySet()) {
                    Map<String, Object> apiMap = entry.getValue();
                    // Skips APIs that have metadata but no calls in the window, since they carry
                    // no count after the merge.
                    if (apiMap.get(COUNT) == null) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(apiType)) {
                        String type = (String) apiMap.get("type");
                        if (apiType.equals(type)) {
                            ret.add(apiMap);
                        }
                    } else {
                        ret.add(apiMap);
                    }
                }

            } else {
                List<String> list = (List<String>) MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
                // Keeps at most monitor.apicall.limit.db.count entries, with a default of 10000
                // here against the 2000 default the database path uses for the same property.
                int subCount = Integer.getInteger("monitor.apicall.limit.db.count", 10000);
                int size = list.size() > subCount ? subCount : list.size();

                list = list.subList(0, size);

                for (String mapStr : list) {

                    // Blank or literal "null" strings and entries without a signature are dropped,
                    // because the signature is the key used to join stats and descriptions.
                    if (StringUtils.isEmpty(mapStr) || "null".equalsIgnoreCase(mapStr)) {
                        continue;
                    }
                    Map<String, Object> cast = (Map<String, Object>) JSONUtils.cast(mapStr, Map.class);
                    if (!cast.containsKey(SIGNATURE)) {
                        continue;
                    }
                    // Entries with no matching stats stay in the list without count or time, and
                    // they sort as zero.
                    setStats(cast, stats);

                    if (StringUtils.isNotEmpty(apiType)) {
                        String type = (String) cast.get("type");
                        if (apiType.equals(type)) {
                            ret.add(cast);
                        }
                    } else {
                        ret.add(cast);
                    }
                }
            }
            formatData(ret, apiDescConfigs);
            // Matched against the handler constants "slowAPI" and "hotAPI"; any other type leaves
            // retMap empty.
            if (topType.equals(APISlowTopNMetricsHandler.TOP_SLOW_API_TYPE)) {
                sort(ret, TIME);
                retMap.put(TIME, topN(ret, TIME, topN));
            } else if (topType.equals(APIHotTopNMetricsHandler.TOP_HOT_API_TYPE)) {
                sort(ret, COUNT);
                retMap.put(COUNT, topN(ret, COUNT, topN));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return retMap;
    }

    /**
     * Adds a desc field to each entry whose signature has a description; every entry already
     * carries a signature from the earlier join steps.
     */
    private static void formatData(List<Map<String, Object>> list, Map<String, String> config) {
        for (Map<String, Object> apiMap : list) {
            String apiName = apiMap.get(SIGNATURE).toString();
            String desc = config.get(apiName);
            if (desc != null) {
                apiMap.put("desc", desc);
            }
        }
    }

    /**
     * Reads API name, type and app id for this cluster, skipping rows whose app id is a single
     * blank when the instance is app-split. Results are keyed by API name, with count and time
     * copied from statsMap where the name has stats. A repeated name keeps the last row.
     */
    private static Map<String, Map<String, Object>> getApiMetadataFromDB(Map<String, Map<String, Object>> statsMap, String name) {
        //最多取 monitor.apicall.limit.db.count 条记录，默认2000条
        int apiCount = Integer.getInteger("monitor.apicall.limit.db.count", 2000);

        boolean isAppSplit = Instance.isAppSplit();
        DBRequest dbRequest = new DBRequest();
        List<Object> queryList = new ArrayList<>(1);
        StringBuilder querySqlBuilder = new StringBuilder();
        querySqlBuilder.append("select top ").append(apiCount).append(",0 a.fapiname,a.ftype,a.fappid from t_monitor_api_metadata a  where a.fclustername = ? ").append(isAppSplit ? "and a.fappid !=' '" : "");
        if (StringUtils.isNotEmpty(name)) {
            querySqlBuilder.append(" and fapiname like '%").append(name).append("%'");
        }
        queryList.add(Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySqlBuilder.toString(), queryList));
        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
        Map<String, Map<String, Object>> resultMap = new HashMap<>(8);

        for (Result result : retunList) {
            Map<String, Object> map = new HashMap<>(4);
            String apiName = result.getString("fapiname");
            String type = result.getString("ftype");
            String appId = result.getString("fappid");
            map.put("signature", apiName);
            map.put("type", type);
            map.put("appId", appId);
            Map<String, Object> statMap = statsMap.get(apiName);
            if (statMap != null) {
                map.put("count", statMap.get("count"));
                map.put("time", statMap.get("time"));
            }
            resultMap.put(apiName, map);

        }
        return resultMap;
    }

    /**
     * Adds to dbMap each stats entry whose key has no metadata row, writing the key into it as its
     * signature. With stats A and B against rows A and C, B is added, while C keeps no count and
     * is skipped later.
     */
    private static void covert(Map<String, Map<String, Object>> dbMap, Map<String, Map<String, Object>> statsMap) {
        //遍历接口统计信息，找出db缺失的元数据。
        Map<String, Map<String, Object>> addMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : statsMap.entrySet()) {
            String key = entry.getKey();
            if (!dbMap.containsKey(key)) {
                Map<String, Object> signatureMap = entry.getValue();
                signatureMap.put(SIGNATURE, key);
                addMap.put(key, signatureMap);
            }
        }
        dbMap.putAll(addMap);
    }

    /**
     * Finds the stats entry whose key equals the source's signature and copies all of its fields
     * into the source map; with no match, the source is left as is.
     */
    private static void setStats(Map<String, Object> sourceMap, Map<String, Map<String, Object>> statsMap) {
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
     * Orders entries by the given field, largest first, comparing only integer parts and treating
     * missing values as zero. So 12.7 and 12.2 tie, and List.sort, being stable, keeps their
     * earlier order.
     */
    private static void sort(List<Map<String, Object>> list, String type) {
        list.sort((o1, o2) -> {
            Object value1 = o1.get(type);
            if (value1 == null) {
                value1 = 0.0D;
            }
            Object value2 = o2.get(type);
            if (value2 == null) {
                value2 = 0.0D;
            }
            int firstValue = ((Number) value1).intValue();
            int secondValue = ((Number) value2).intValue();
            return secondValue - firstValue;
        });
    }

    /**
     * Takes the first min(size, topN) entries. Values are truncated to whole numbers and stored as
     * doubles, so 153.8 becomes 153.0 and a missing value becomes 0.0. Each label is the
     * description when non-empty, else the signature, and a topN of 0 yields empty arrays.
     */
    private static Map<String, Object> topN(List<Map<String, Object>> list, String type, int topN) {
        Map<String, Object> temp = new HashMap<>(2);
        int min = Math.min(list.size(), topN);
        Object[] xAxis = new Object[min];
        Object[] yAxis = new Object[min];
        for (int i = 0; i < min; i++) {
            Map<String, Object> map = list.get(i);
            Object o = map.get(type);
            if (o == null) {
                xAxis[i] = 0.0d;
            } else {
                xAxis[i] = (double) ((Number) o).intValue();
            }
            Object desc = map.get("desc");
            if (desc != null && StringUtils.isNotEmpty(desc.toString())) {
                yAxis[i] = desc;
            } else {
                yAxis[i] = map.get(SIGNATURE);
            }
        }
        temp.put("xAxis", xAxis);
        temp.put("yAxis", yAxis);
        return temp;
    }

    /**
     * 从数据库获取接口描述信息
     *
     * @return 接口描述信息
     */
    private static Map<String, String> queryApi(String apiName, Set<String> apiSet) {
        // With a name, rows whose name or description contains it are read, and the name itself is
        // added to apiSet; without one, only rows with a description are read. The returned map
        // links each API name to its description and omits null descriptions.
        boolean filterApiName = StringUtils.isNotEmpty(apiName);
        StringBuilder sql = new StringBuilder(
                "select fapiname,fdesc from t_monitor_api_metadata where fclustername = ? "
        );
        if (filterApiName) {
            sql.append("and fapiname like '%").append(apiName).append("%' or fdesc like '%").append(apiName).append("%'");
        } else {
            sql.append(" and fdesc is not null ");
        }
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), Collections.singletonList(Instance.getClusterName())));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        Map<String, String> result = new HashMap<>(results.size());
        results.forEach(resultItem -> {
            Row row = (Row) resultItem;
            Map<String, Object> map = row.getMap();
            String metadataApiName = map.get("fapiname").toString();
            if (filterApiName) {
                apiSet.add(apiName);
            }
            Object desc = map.get("fdesc");
            if (desc != null) {
                result.put(metadataApiName, String.valueOf(desc));
            }
        });
        return result;
    }

    /**
     * 获取top n的默认值,当输入参数超过阈值或者得不到输入参数时，返回默认值5
     */
    private int getInputTopNValue(String topNStr) {
        int defaultTopN = 5;
        try {
            if (StringUtils.isNotEmpty(topNStr)) {
                int inputTopN = Integer.getInteger(topNStr);
                // Accepts 1 to 10 inclusive, unlike getTopN in the handlers, which also allows 0.
                if (inputTopN <= 10 && inputTopN >= 1) {
                    defaultTopN = inputTopN;
                }
            }
        } catch (Exception e) {
            log.error("Dashborad --> TopN N's value not set or set error ,so use default 5.");
        }
        return defaultTopN;
    }

}
