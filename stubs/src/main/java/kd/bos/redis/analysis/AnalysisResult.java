// Stand-in for the platform's kd.bos.redis.analysis.AnalysisResult: the outcome of a key scan.
package kd.bos.redis.analysis;

import java.util.List;

public class AnalysisResult<T> {
    private final long scannedKeys;
    private final List<T> items;

    public AnalysisResult(long scannedKeys, List<T> items) {
        this.scannedKeys = scannedKeys;
        this.items = items;
    }

    public long getScannedKeys() {
        return scannedKeys;
    }

    public List<T> getItems() {
        return items;
    }
}
