/*
 * Contract for anything that turns a CollectTask into a CollectResult of heap histogram rows.
 */
package kd.bos.eye.api.memobj;

/**
 * 堆内存采集
 *
 */
@FunctionalInterface
public interface MemInfoCollector {
	CollectResult getMemInfo(CollectTask task);
}
