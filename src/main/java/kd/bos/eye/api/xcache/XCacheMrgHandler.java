/*
 * Builds a JSON monitoring report for the xcache endpoints known to RedisFactory. It reads the
 * factory's private pool map by reflection and keeps the URLs whose protocol is xcache. Each
 * "xcache_mservice" URL is expanded into one node per host reported by the group's elector, and
 * the nodes are sorted with masters first. For each distinct node it opens a client of its own,
 * collects INFO entries and the slow log, and runs a key lookup and big-key analysis only on the
 * node named in the request. Node addresses are cut at the first '/' only after that node's client
 * has been used.
 */
package kd.bos.eye.api.xcache;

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
import java.util.stream.Collectors;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.Node;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.RedisProtocols;
import kd.bos.redis.analysis.AnalysisResult;
import kd.bos.redis.analysis.KeySummary;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.wrapper.Wrapper;
import kd.bos.redis.xcache.XCacheClient;
import kd.bos.redis.xcache.XCacheJedisClientCreator;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import redis.clients.jedis.util.Slowlog;

public class XCacheMrgHandler extends AbstractHttpHandler implements Serializable {
    private static final Log LOG = LogFactory.getLog(XCacheMrgHandler.class);
    /**
     * The comma-separated value of the monitor.redis.highlightkeys property, or this default, is
     * split once at class load and sent unchanged under "keys".
     */
    private static String DEFAULT_HIGHLIGHT_KEYS = "allocator_used_memory_human,allocator_out_of_memory,timer_eviction_cache";
    private static final String[] HIGH_LIGHT_KEYS = System.getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHLIGHT_KEYS)
            .split(",");

    /**
     * Any failure, including the reflective lookup, gives an empty set, so the report then lists
     * no nodes instead of failing.
     */
    private Set<String> getXCacheUrls() {
        try {
            Map<String, Pool0> poolmap = getJedisPool0Map();
            return poolmap.keySet().stream().filter(RedisProtocols::isXCache).collect(Collectors.toSet());
        } catch (Exception e) {
            // ignore this exception
            return Collections.emptySet();
        }
    }

    /**
     * Passing the class as the target object works only because the field is static, and the
     * argument is ignored for static fields. The map keys are the connection URLs that
     * getXCacheUrls filters.
     */
    private static Map<String, Pool0> getJedisPool0Map() throws NoSuchFieldException, IllegalAccessException {
        Field filed = RedisFactory.class.getDeclaredField("poolMap");
        filed.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Pool0> poolmap = (Map<String, Pool0>) filed.get(RedisFactory.class);
        return poolmap;
    }

    private List<XCacheNode> getXCacheNodes() {
        return getXCacheNodes(getXCacheUrls());
    }

    /**
     * URLs are split on ':'. For "xcache_mservice:grp:6379", segment 1 is the group, segment 2 the
     * port, and the elector "xcache_grp" supplies the hosts. Any other URL becomes a hosting node
     * whose address is everything after its first colon.
     */
    private List<XCacheNode> getXCacheNodes(Set<String> urls) {
        Set<String> mserviceNodes = new HashSet<>();
        List<XCacheNode> result = new ArrayList<>();
        for (String url : urls) {
            String[] info = url.split(":");
            if ("xcache_mservice".equalsIgnoreCase(info[0])) {
                String group = info[1];
                String port = info[2];
                Elector elector = ElectFactory.getElector("xcache_" + group);
                String master = elector.getMaster().getHost();
                // Hosts are collected into a set, so a host reported twice yields one node, and
                // nodes without a host are dropped.
                Set<String> hosts = elector.getNodes().stream()
                        .filter(n -> n.getHost() != null)
                        .map(Node::getHost)
                        .collect(Collectors.toSet());
                for (String host : hosts) {
                    // A node is master when its host equals the elector's master host. Its address
                    // is host:port with the port taken from the URL.
                    XCacheNode xCacheNode = XCacheNode.createMServiceNode(url, String.format("%s:%s", host, port), host.equals(master));
                    result.add(xCacheNode);
                    mserviceNodes.add(xCacheNode.getNode());
                }
            } else {
                result.add(XCacheNode.createHostingNode(url));
            }
        }
        // Hosting nodes whose address equals an mservice node's address are removed, so an
        // endpoint reached both ways is listed once, as mservice. The rest are ordered masters
        // first, then by address.
        return result.stream().filter(n -> !(XCacheNode.MODE_OF_HOSTING.equalsIgnoreCase(n.getMode()) && mserviceNodes.contains(n.getNode()))).sorted((o1, o2) -> {
            return o1.isMaster() ? -1 : (o2.isMaster() ? 1 : o1.getNode().compareTo(o2.getNode()));
        }).collect(Collectors.toList());
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // SimpleDateFormat keeps mutable state, so one is built per request and handed to
        // getSlowList.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        XCacheRequest params;
        // If the body cannot be parsed, the handler returns without writing any response.
        try {
            params = ExchangeVueUtils.parsePostJson(exchange, XCacheRequest.class);
        } catch (Exception e) {
            // ignore the parse error
            return;
        }

        List<XCacheNode> xcacheNodes = getXCacheNodes();

        // Keyed by the node address before trimming. A second node with the same address is
        // skipped at the check below, so each address is queried once.
        Map<String, Map<String, Object>> nodeDataMap = new HashMap<>(8);
        List<XCacheNode> nodeDataList = new ArrayList<>(8);
        Map<String, Object> response = new HashMap<>(8);
        if (!xcacheNodes.isEmpty()) {

            for (XCacheNode xCacheNode : xcacheNodes) {
                if (nodeDataMap.containsKey(xCacheNode.getNode())) {
                    continue;
                }
                nodeDataList.add(xCacheNode);
                Map<String, Object> dataMap = new HashMap<>(8);
                nodeDataMap.put(xCacheNode.getNode(), dataMap);
                dataMap.put("node", xCacheNode);
                // Every node gets a new client built from its address. Try-with-resources closes
                // it after the INFO, slow-log and command work are done.
                try (JedisClient client = $getUnPooledHostingXCacheClient(xCacheNode.getNode())) {
                    dataMap.put("runtimeList", getRuntimeList(client));
                    dataMap.put("slowList", getSlowList(client, dateFormat));
                    // The match ignores case. Key lookup and big-key results are written into the
                    // top-level response, not into this node's dataMap.
                    if (xCacheNode.isMatch(params.getNode())) {
                        tryToSendCommand(params.getKv(), client, response);
                        tryToAnalysisBigKeys(params, client, response);
                    }
                }
                xCacheNode.setNode(trimParameters(xCacheNode.getNode()));
            }
        }

        // A missing cluster name is sent as a single space. xcacheEnabled is false when the
        // xcache.client.enable property is unset.
        response.put("clusterName", Instance.getClusterName() == null ? " " : Instance.getClusterName());
        response.put("code", 0);
        response.put("nodeList", nodeDataList);
        response.put("nodeData", nodeDataMap);
        response.put("keys", HIGH_LIGHT_KEYS);
        response.put("xcacheEnabled", Boolean.parseBoolean(System.getProperty("xcache.client.enable")));
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    /**
     * Returns the text before the first '/', or the whole string when there is none.
     */
    private static String trimParameters(String url) {
        int index = url.indexOf('/');
        String substring = url;
        if (index != -1) {
            substring = url.substring(0, index);
        }
        return substring;
    }

    /**
     * Runs only when both numbers are positive. Request fields left unset default to 0, which
     * skips the analysis. The size is passed first, then the count.
     */
    private static void tryToAnalysisBigKeys(XCacheRequest params, JedisClient client, Map<String, Object> response) {
        if (params.getBigKeyCount() > 0 && params.getBigKeySize() > 0) {
            XCacheClient xcacheClient = XCacheClient.newClient(client);
            AnalysisResult<KeySummary> result = xcacheClient.analysis(params.getBigKeySize(), params.getBigKeyCount());
            response.put("bigKeyAnalysisResult", result);
        }
    }

    /**
     * Flattens each INFO map into rows of {key, value} in the map's iteration order. A failed INFO
     * call is logged and yields an empty list.
     */
    private List<Map<String, String>> getRuntimeList(JedisClient client) {
        List<Map<String, String>> runtimeList = new ArrayList<>();
        List<Map> infos = null;
        try {
            infos = client.getRedisInfo();
        } catch (Exception e) {
            LOG.error("Error occurred when get xcache runtime list information", e);
        }
        if (infos != null) {
            for (Map info : infos) {
                Set<Map.Entry<String, String>> set = info.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    Map<String, String> runtimeMap = new HashMap<>(2);
                    runtimeMap.put("key", entry.getKey());
                    runtimeMap.put("value", entry.getValue());
                    runtimeList.add(runtimeMap);
                }
            }
        }
        return runtimeList;
    }

    /**
     * Fetches at most 20 slow-log entries and sorts them by execution time, longest first. The
     * timestamp is in seconds, so it is multiplied by 1000 for Date. The execution time in
     * microseconds is divided by 1000 with integer division, so 25300 becomes 25 ms.
     */
    private List<Map<String, Object>> getSlowList(JedisClient client, SimpleDateFormat dateFormat) {
        List<Map<String, Object>> slowList = new ArrayList<>();
        List<Slowlog> logs = null;
        try {
            logs = client.getLogs(20);
        } catch (Exception e) {
            LOG.error("Error occurred when get xcache showlog", e);
        }
        if (logs != null) {
            Collections.sort(logs, Comparator.comparing(Slowlog::getExecutionTime).reversed());
            for (Slowlog log : logs) {
                Map<String, Object> slowMap = new HashMap<>(3);
                slowMap.put("time", dateFormat.format(new Date(log.getTimeStamp() * 1000)));
                slowMap.put("log", log.getArgs());
                slowMap.put("costTime", log.getExecutionTime() / 1000);
                slowList.add(slowMap);
            }
        }
        return slowList;
    }

    /**
     * The key is trimmed first, and an empty key sends nothing. Only string and hash values are
     * returned, as the value itself or the hash's Map.toString text. Other types, and "none" for a
     * missing key, leave commandData absent.
     */
    private void tryToSendCommand(String kv, JedisClient client, Map<String, Object> response) {
        kv = kv.trim();
        if (StringUtils.isNotEmpty(kv)) {
            String type = client.type(kv);
            switch (type) {
                case "string":
                    response.put("commandData", client.get(kv));
                    break;
                case "hash":
                    Map<String, String> hgetAll = client.hgetAll(kv);
                    response.put("commandData", hgetAll.toString());
                    break;
            }
        }
    }

    /**
     * Builds a client for this one address outside the factory's pool. The caller owns it and must
     * close it.
     */
    private static JedisClient $getUnPooledHostingXCacheClient(String url) {
        return Wrapper.wrap(XCacheJedisClientCreator.create(url));
    }
}
