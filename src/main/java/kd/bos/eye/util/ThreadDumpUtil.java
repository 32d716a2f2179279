package kd.bos.eye.util;

/**
 * 线程堆栈页面用的集群节点（按启动时间排序）：同 ClusterUtils
 */
public class ThreadDumpUtil extends ClusterUtils {
}
