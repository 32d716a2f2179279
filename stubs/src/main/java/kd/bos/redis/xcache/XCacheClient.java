// Stand-in for the platform's kd.bos.redis.xcache.XCacheClient: big-key analysis by SCAN + TYPE + MEMORY USAGE.
package kd.bos.redis.xcache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.redis.JedisClient;
import kd.bos.redis.analysis.AnalysisResult;
import kd.bos.redis.analysis.KeySummary;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class XCacheClient {
    private final Jedis jedis;

    private XCacheClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public static XCacheClient newClient(JedisClient client) {
        return new XCacheClient(client.getJedis());
    }

    /** keys using at least bigKeySize bytes, the bigKeyCount biggest first */
    public AnalysisResult<KeySummary> analysis(int bigKeySize, int bigKeyCount) {
        List<KeySummary> bigKeys = new ArrayList<>();
        long scanned = 0;
        String cursor = ScanParams.SCAN_POINTER_START;
        do {
            ScanResult<String> page = jedis.scan(cursor, new ScanParams().count(1000));
            for (String key : page.getResult()) {
                scanned++;
                Long bytes = jedis.memoryUsage(key);
                if (bytes != null && bytes >= bigKeySize) {
                    bigKeys.add(new KeySummary(key, jedis.type(key), bytes));
                }
            }
            cursor = page.getCursor();
        } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        bigKeys.sort(Comparator.comparingLong(KeySummary::getBytes).reversed());
        return new AnalysisResult<>(scanned, bigKeys.size() > bigKeyCount ? bigKeys.subList(0, bigKeyCount) : bigKeys);
    }
}
