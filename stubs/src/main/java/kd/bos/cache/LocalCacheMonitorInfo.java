// Stand-in for the platform's kd.bos.cache.LocalCacheMonitorInfo: size figures of one local cache region.
package kd.bos.cache;

/**
 * An immutable record; keysize and valuesize hold the character totals that LocalCacheMonitor
 * computes.
 */
public class LocalCacheMonitorInfo {

    private final String region;
    private final String type;
    private final int counts;
    private final long keysize;
    private final long valuesize;

    public LocalCacheMonitorInfo(String region, String type, int counts, long keysize, long valuesize) {
        this.region = region;
        this.type = type;
        this.counts = counts;
        this.keysize = keysize;
        this.valuesize = valuesize;
    }

    public String getRegion() {
        return region;
    }

    public String getType() {
        return type;
    }

    public int getCounts() {
        return counts;
    }

    public long getKeysize() {
        return keysize;
    }

    public long getValuesize() {
        return valuesize;
    }
}
