/*
 * Contract for a source that supplies the full list of unified metric metadata groups.
 */
package kd.bos.eye.api.unifiedmetrics;

import java.util.List;

import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;

public interface MetricMetaReader {
    List<UnifiedMetrics> provide();
}
