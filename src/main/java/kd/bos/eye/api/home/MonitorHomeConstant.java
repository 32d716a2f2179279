/*
 * Config keys, their string defaults of 5 and 10, and the hook name for the topology colour
 * thresholds. TopoHandler reads these keys and validates edits to them.
 */
package kd.bos.eye.api.home;

/**
 * 
 * @description: 首页Topo图和Perf默认变量值
 */
public class MonitorHomeConstant {
  public static final String KEY_THRESHOLD_NORMAL = "monitor.topo.threshold.normal";
  public static final String KEY_THRESHOLD_SLOW = "monitor.topo.threshold.slow";
  public static final String KEY_THRESHOLD_NORMAL_DEFAULT = "5";
  public static final String KEY_THRESHOLD_SLOW_DEFAULT = "10";
  public static final String KEY_THRESHOLD_CONFIG_THRESHOLD_HOOK = "topoAnalysisThresholdHook";
}
