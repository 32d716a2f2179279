/*
 * Serves a Redis monitoring request. It finds the non-XCache Redis pool URLs, and for each one
 * opens a client and collects its INFO fields and a slowest-first slow-log list, grouped by
 * host:port. When the request names a node and key, it also reads that key's value; when big-key
 * sizes are given, it runs a big-key analysis. The results, a label/value node list, the cluster
 * name and the highlight keys go out as one JSON object. Key lookups are written to the operation
 * log after the response is sent.
 */
package kd.bos.eye.api.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.RedisProtocols;
import kd.bos.redis.analysis.AnalysisResult;
import kd.bos.redis.analysis.KeySummary;
import kd.bos.redis.xcache.XCacheClient;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import redis.clients.jedis.util.Slowlog;

public class RedisMrgHandler extends AbstractHttpHandler implements Serializable {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log LOG = LogFactory.getLog(RedisMrgHandler.class);

    /**
     * Default INFO field names sent as "keys" in the response; the monitor.redis.highlightkeys
     * system property replaces the whole comma-separated list.
     */
    private static String DEFAULT_HIGHLIGHT_KEYS = "connected_clients,used_memory_human,rejected_connections,allocator_used_memory_human,allocator_out_of_memory,timer_eviction_cache";
    /**
     * Split once at class load, so a later change to the property is not seen.
     */
    private static final String[] HIGH_LIGHT_KEYS = System.getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHLIGHT_KEYS).split(",");


    private SlowLogComparator comparator = new SlowLogComparator();

    // reads the pool map of RedisFactory by reflection, skipping XCache endpoints
    private Set<String> getRedisUrls() {
        Set<String> Urls = new HashSet<>();
        try {
            Class<?> redisfactorycl = Class.forName("kd.bos.redis.RedisFactory");
            Field filed = redisfactorycl.getDeclaredField("poolMap");
            filed.setAccessible(true);
            // The Class object is passed as the target, which Field.get ignores only for a static
            // field; any reflection failure falls to the catch and yields an empty set, so no
            // nodes are reported.
            Map<String, Object> poolmap = (Map) filed.get(redisfactorycl);

            poolmap.forEach((k, v) -> {
                if (!RedisProtocols.isXCache(k)) {
                    Urls.add(k);
                }

            });
            return Urls;
        } catch (Exception e) {
            return Urls;
        }
    }


    protected void handle0(HttpExchange exchange) throws IOException {
        // Built per request because SimpleDateFormat keeps mutable state and must not be shared
        // between concurrent calls.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // read request message;
        RedisRequest params;

        try {
            params = ExchangeVueUtils.parsePostJson(exchange, RedisRequest.class);
        } catch (Exception e) {
            // An unparsable body ends the method without writing anything to the exchange.
            return;
        }

        Set<String> redisEndpoints = getRedisUrls();
        List<Map<String, String>> nodeData = new ArrayList<>(10);
        Map<String, Object> redisInfo = new HashMap<>(1);
        Map<String, Object> response = new HashMap<>(4);

        if (!redisEndpoints.isEmpty()) {
            for (String url : redisEndpoints) {
                // Drops the path part of the URL, e.g. "host:6379/0" gives "host:6379", which
                // serves as the option label, the option value and the key in redisInfo.
                int index = url.indexOf('/');
                String nodeAddress = url;
                if (index != -1) {
                    nodeAddress = url.substring(0, index);
                }
                Map<String, String> nodeOption = new HashMap<>(2);
                nodeOption.put("label", nodeAddress);
                nodeOption.put("value", nodeAddress);
                nodeData.add(nodeOption);

                // try-with-resources closes the client after this node; an exception from the key
                // lookup propagates out of handle0 before any response is written.
                try (JedisClient client = RedisFactory.getJedisClient(url)) {
                    final Map<String, Object> dataMap = new HashMap<>(4);


                    dataMap.put("canAnalysisBigKeys", RedisProtocols.isXCache(url));

                    dataMap.put("runtimeList", getRuntimeList(client));

                    dataMap.put("slowList", getSlowList(client, dateFormat));

                    String node = params.getNode();
                    String kv = params.getKv();

                    // Both calls write into the shared response rather than dataMap, so if several
                    // URLs contain the node text, the last one processed wins.
                    exeCommand(node, url, kv, client, response);

                    tryToAnalysisBigKeys(url, node, params, client, response);

                    redisInfo.put(nodeAddress, dataMap);
                }
            }
        }

        response.put("clusterName", Instance.getClusterName() == null ? " " : Instance.getClusterName());
        response.put("code", 0);
        response.put("data", redisInfo);
        response.put("nodeData", nodeData);
        response.put("keys", HIGH_LIGHT_KEYS);

        String str = JSONUtils.toString(response);
        writeJson(str, exchange);

        // Runs only for key lookups and only after the JSON has been sent.
        if (StringUtils.isNotEmpty(params.getKv())) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("RedisMrgHandler_3", "Redis监控", new Object[0]), LangRes.get("RedisMrgHandler_5", "查询了 {0} 节点中，KEY为 {1} 的缓存值", new Object[]{params.getNode(), params.getKv()}));
        }
    }

    /**
     * Runs only when bigKeyCount and bigKeySize are both positive, the URL contains the node text
     * and the URL is an XCache one; both counts default to 0, which skips it.
     */
    private static void tryToAnalysisBigKeys(String url, String node, RedisRequest params, JedisClient client, Map<String, Object> response) {
        if (params.getBigKeyCount() > 0 &&
                params.getBigKeySize() > 0 &&
                url.contains(node) && RedisProtocols.isXCache(url)) {

            XCacheClient xcacheClient = XCacheClient.newClient(client);
            AnalysisResult<KeySummary> result = xcacheClient.analysis(params.getBigKeySize(), params.getBigKeyCount());
            response.put("bigKeyAnalysisResult", result);
        }
    }


    /**
     * Flattens every INFO map into key/value rows; if the call fails, the error is logged and an
     * empty list is returned, so the remaining nodes are still processed.
     */
    private List<Map<String, String>> getRuntimeList(JedisClient client) {
        List<Map<String, String>> runtimeList = new ArrayList<>();
        List<Map> infos = null;
        try {
            infos = client.getRedisInfo();
        } catch (Exception e) {
            LOG.error("redis getRuntimeList error", e);
        }
        if (infos != null) {
            for (Map info : infos) {
                Set<Map.Entry<String, String>> set = info.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    Map<String, String> runtimeMap = new HashMap<>(8);
                    String key = entry.getKey();
                    String value = entry.getValue();
                    runtimeMap.put("key", key);
                    runtimeMap.put("value", value);
                    runtimeList.add(runtimeMap);
                }
            }
        }
        return runtimeList;
    }

    /**
     * Requests 20 slow-log entries, sorts them slowest first, and maps each to a formatted time,
     * its arguments and a cost; a failed call is logged and gives an empty list.
     */
    private List<Map<String, Object>> getSlowList(JedisClient client, SimpleDateFormat dateFormat) {
        List<Map<String, Object>> slowList = new ArrayList<>();

        List<Slowlog> logs = null;
        try {
            logs = client.getLogs(20L);
        } catch (Exception e) {
            LOG.error("redis getSlowList error", e);
        }
        if (logs != null) {
            Collections.sort(logs, comparator);
            for (Slowlog log : logs) {
                Map<String, Object> slowMap = new HashMap<>(3);
                // Slow-log timestamps are Unix seconds, so they are scaled to milliseconds for
                // Date.
                slowMap.put("time", dateFormat.format(new Date(log.getTimeStamp() * 1000L)));

                slowMap.put("log", log.getArgs());
                // Redis reports microseconds; integer division gives whole milliseconds, e.g. 2500
                // becomes 2 and anything under 1000 becomes 0.
                slowMap.put("costTime", log.getExecutionTime() / 1000L);
                slowList.add(slowMap);
            }
        }
        return slowList;
    }

    /**
     * Reads the key's type first and fetches only strings (GET) and hashes (HGETALL, sent as
     * Map.toString text like {f=v}); any other type, including a missing key, leaves commandData
     * unset.
     */
    private void exeCommand(String node, String url, String kv, JedisClient client, Map<String, Object> response) {
        kv = kv.trim();
        if (url.contains(node) && kv.length() > 0) {
            String type = client.type(kv);
            switch (type) {
                case "string":
                    response.put("commandData", client.get(kv));
                    break;
                case "hash":
                    Map<String, String> hgetAll = client.hgetAll(kv);
                    response.put("commandData", hgetAll.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sorts by execution time descending; equal times compare as 0.
     */
    private static class SlowLogComparator implements Comparator<Slowlog> {
        public SlowLogComparator() {
        }

        @Override
        public int compare(Slowlog o1, Slowlog o2) {
            if (o1.getExecutionTime() > o2.getExecutionTime()) {
                return -1;
            } else {
                return o1.getExecutionTime() == o2.getExecutionTime() ? 0 : 1;
            }
        }
    }


}
