/*
 * Reports memory usage of one Redis instance as an integer percentage plus a "used/max" text.
 * query reads the "instance" parameter and calls getData, which asks getRedisUrls for the
 * connection keys of RedisFactory's pool map that contain that instance string. getData opens a
 * client on the first matching key that succeeds, reads its INFO sections and derives the figures.
 * Failures are logged, so query can return a TextChartData with no data set.
 */
package kd.bos.eye.api.dashboard.metrics.query.redis;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.redis.RedisRequest;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisMetricsHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(RedisMetricsHandler.class);

    private static final String INSTANCE_KEY = "instance";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";

    private static final NumberFormat nt = NumberFormat.getPercentInstance();
    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        String usedPercent = "";
        String redisInstance = "";

        String instance = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            //获取Redis状态
            Map<String, String> dataMap = getData(instance);
            // If no endpoint succeeded the map is empty, so text and the unit's inner part are
            // null.
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            textChartData.setUnit("%(" + dataMap.get(UNIT_TEXT) + ")");
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        return textChartData;
    }
    /**
     * Returns an empty map when no endpoint matches or every attempt throws; otherwise returns
     * after the first endpoint that was read without error.
     */
    private Map<String, String> getData(String instance) {
        Map<String, String> map = new HashMap<>();
        RedisRequest params = new RedisRequest();
        params.setKv("");
        params.setNode("");
        Set<String> redisEndpoints = getRedisUrls(instance);
        if (!redisEndpoints.isEmpty()) {
            for (String url:redisEndpoints) {
                // Skips any key not containing the instance string.
                if (url.indexOf(instance) < 0) {
                    continue;
                }
                try(JedisClient client = RedisFactory.getJedisClient(url)) {
                    // Each map is one part of the INFO reply; the four fields are picked up from
                    // whichever part holds them.
                    List<Map> mapClient = client.getRedisInfo();
                    long maxMemory = 0;
                    String maxMemoryHuman = "";
                    long usedMemory = 0;
                    String usedMemoryHuman = "";

                    for (Map m : mapClient) {
                        if (m.containsKey("maxmemory")) {
                            // INFO values can carry a trailing carriage return, which is stripped
                            // before parsing.
                            maxMemory = Long.parseLong(((String) m.get("maxmemory")).replaceAll("\r", ""));
                        }
                        if (m.containsKey("maxmemory_human")) {
                            maxMemoryHuman = ((String) m.get("maxmemory_human")).replaceAll("\r", "");
                        }
                        if (m.containsKey("used_memory")) {
                            usedMemory = Long.parseLong(((String) m.get("used_memory")).replaceAll("\r", ""));
                        }
                        if (m.containsKey("used_memory_human")) {
                            usedMemoryHuman = ((String) m.get("used_memory_human")).replaceAll("\r", "");
                        }
                    }
                    nt.setMinimumFractionDigits(0);
                    // maxmemory 0 (no configured limit) gives 0 instead of dividing by zero; e.g.
                    // used 1073741824 of 4294967296 bytes gives 25.0 before conversion to int.
                    float floatData = maxMemory == 0 ? 0F : ((float) usedMemory / (float) maxMemory) * 100;
                    //百分比按整数传过去
                    int percent = MetricsUtils.floatToInt(floatData);
                    String percentInt = String.valueOf(percent);
                    // Human-readable sizes as Redis reports them, e.g. "1.00G/4.00G".
                    String text = usedMemoryHuman + "/" + maxMemoryHuman;
                    map.put(PERCENT_INTEGER_KEY, percentInt);
                    map.put(UNIT_TEXT, text);
                    client.close();
                    return map;
                } catch (Exception e) {
                    // The failure is logged and the loop moves on to the next matching endpoint.
                    log.error(e);
                }
            }
        }
        return map;
    }
    /**
     * Reads RedisFactory's private static poolMap by reflection; the keys containing the instance
     * string are returned, and any reflection or runtime error yields an empty set.
     */
    private Set<String> getRedisUrls(String instance) {
        Set<String> Urls = new HashSet<>();
        try {
            Class<?> redisfactorycl = Class.forName("kd.bos.redis.RedisFactory");
            Field filed = redisfactorycl.getDeclaredField("poolMap");
            AccessibleObject.setAccessible(new AccessibleObject[]{filed}, true);
            Map<String, Object> poolmap = (Map) filed.get(redisfactorycl);

            poolmap.forEach((k, v) -> {
                if (k.indexOf(instance) > -1) {
                    Urls.add(k);
                    // This return only ends the current lambda call; iteration continues over the
                    // remaining keys.
                    return;
                }
            });
            return Urls;
        } catch (Exception e) {
            return Urls;
        }
    }
}
