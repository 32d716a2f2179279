/*
 * Reads live JVM and host figures for this node from the platform MBean server and returns them as
 * JSON entries keyed by the local IP, a dash and the metric name. A static block builds the object
 * names for memory, the operating system, metaspace and code cache once. getMetrics loops over the
 * requested names, and getMetricValue chooses the attributes by name, using fillData to turn
 * memory usage into MB. Each entry is stamped with the current time as xAxis. A metric whose read
 * throws is left out, and an unrecognised name yields an entry holding only xAxis.
 */
package kd.bos.eye.api.jmx;

import com.alibaba.fastjson.JSONObject;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

import kd.bos.util.JmxUtils;
import kd.bos.util.NetAddressUtils;

public class JMXRealtimeProvider {

    private final static MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

    private static final String LOCAL_IP = NetAddressUtils.getLocalIpAddress();
    private static final String MAX = "max";
    private static final String USED = "used";
    private static final String COMMITTED = "committed";
    private static final String VALUE = "value";
    /**
     * Bytes per MB; divisions are integer and truncate, so 1610612736 bytes becomes 1536, and an
     * undefined max of -1 becomes 0.
     */
    private static final long unit = 1024 * 1024;

    private static ObjectName memory;
    private static ObjectName operatingSystem;
    private static ObjectName memoryPoolMetaspace;
    private static ObjectName codeCache;
    /**
     * Set from the last collector in the loop: G1 if its name contains G1, otherwise default.
     */
    private static String gcType;


    static {
        try {
            memory = new ObjectName("java.lang:type=Memory");
            operatingSystem = new ObjectName("java.lang:type=OperatingSystem");
            memoryPoolMetaspace = new ObjectName("java.lang:type=MemoryPool,name=Metaspace");
            codeCache = new ObjectName("java.lang:type=MemoryPool,name=Code Cache");
            List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                String name = gcMxBean.getName();
                if (name.contains("G1")) {
                    gcType = "G1";
                } else {
                    gcType = "default";
                }
            }
        } catch (MalformedObjectNameException e) {
        }

    }

    /**
     * 响应本节点的相关信息
     *
     * @param localMetrics
     * @return data
     */
    public static JSONObject getMetrics(List<String> localMetrics) {
        // Date and time are separated by a line break inside the xAxis value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        JSONObject ret = new JSONObject();
        Date now = new Date();
        String nowStr = dateFormat.format(now);
        for (String metric : localMetrics) {
            try {
                // The entry is stored first and stamped afterwards; this works because both refer
                // to the same object. A metric that throws gets no entry, and the loop continues
                // with the next name.
                JSONObject metricValue = getMetricValue(metric);
                ret.put(LOCAL_IP + "-" + metric, metricValue);
                metricValue.put("xAxis", nowStr);
            } catch (Exception e) {
                continue;
            }
        }

        return ret;
    }

    private static JSONObject getMetricValue(String metric) throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException {
        JSONObject data = new JSONObject();
        try {
            switch (metric) {
                case "heapMemory": {
                    // HeapMemoryUsage is a MemoryUsage composite; fillData reads its max, used and
                    // committed fields as longs.
                    CompositeDataSupport memoryDataSupport = (CompositeDataSupport) platformMBeanServer.getAttribute(memory, "HeapMemoryUsage");
                    fillData(memoryDataSupport, data);
                    break;
                }
                case "nonHeapMemory": {
                    CompositeDataSupport nonHeapMemory = (CompositeDataSupport) platformMBeanServer.getAttribute(memory, "NonHeapMemoryUsage");
                    fillData(nonHeapMemory, data);
                    break;
                }
                case "metaspace":
                    CompositeDataSupport metaspace = (CompositeDataSupport) platformMBeanServer.getAttribute(memoryPoolMetaspace, "Usage");
                    fillData(metaspace, data);
                    break;
                case "codeCache":
                    CompositeDataSupport codeCacheDataSupport = (CompositeDataSupport) platformMBeanServer.getAttribute(codeCache, "Usage");
                    fillData(codeCacheDataSupport, data);
                    break;
                case "cpuLoadAvg": {
                    // ProcessCpuLoad is a fraction from 0.0 to 1.0 and is scaled to a percentage,
                    // so 0.25 becomes 25.0.
                    double processCpuLoad = (double) platformMBeanServer.getAttribute(operatingSystem, "ProcessCpuLoad");
                    data.put(VALUE, processCpuLoad * 100);
                    break;
                }
                case "GCDuration": {
                    List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
                    for (GarbageCollectorMXBean gc : gcMxBeans) {
                        // Collectors named "G1 Old Generation" or "PS MarkSweep" are reported as
                        // full GC, and every other collector writes the young fields, so the last
                        // one seen wins. Times are cumulative milliseconds since the JVM started.
                        if ("G1 Old Generation".equals(gc.getName()) || "PS MarkSweep".equals(gc.getName())) {
                            data.put("fullGc", gc.getCollectionTime());
                            data.put("fullGcCount", gc.getCollectionCount());
                        } else {
                            data.put("youngGc", gc.getCollectionTime());
                            data.put("youngGcCount", gc.getCollectionCount());
                        }
                    }
                    break;
                }
                case "class": {
                    Object classCount = JmxUtils.getAtt("java.lang:type=ClassLoading", "LoadedClassCount");
                    data.put(VALUE, classCount);
                    break;
                }
                case "systemMem": {
                    // Physical memory is reported in MB; used is total minus free, so 16384 total
                    // and 4096 free give 12288.
                    long totalPhysicalMemorySize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "TotalPhysicalMemorySize");
                    long freePhysicalMemorySize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "FreePhysicalMemorySize");
                    data.put("total", totalPhysicalMemorySize / unit);
                    data.put("free", freePhysicalMemorySize / unit);
                    data.put(USED, (totalPhysicalMemorySize - freePhysicalMemorySize) / unit);
                    break;
                }
                case "swapMem": {
                    long totalSwapSpaceSize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "TotalSwapSpaceSize");
                    long freeSwapSpaceSize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "FreeSwapSpaceSize");
                    data.put("total", totalSwapSpaceSize / unit);
                    data.put("free", freeSwapSpaceSize / unit);
                    data.put(USED, (totalSwapSpaceSize - freeSwapSpaceSize) / unit);
                    break;
                }
                case "sqlExecTime": {
                    // Mean and Max are read from the SQL execute timer bean; if the read fails,
                    // the exception reaches getMetrics and the metric is left out.
                    double mean = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Mean");
                    double max1 = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute,type=timers", "Max");
                    data.put(MAX, max1);
                    data.put("mean", mean);
                    break;
                }
                case "webReqTime": {
                    double webReqTime = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.servletfilter.requestTimer,type=timers", "Mean");
                    data.put(VALUE, webReqTime);
                    break;
                }
                case "dubboWaitTime":
                    // This metric always reports 0.
                    data.put(VALUE, 0);
                    break;
            }
        } catch (Exception e) {
            throw e;
        }
        return data;
    }

    /**
     * The composite must hold long max, used and committed values; each is stored in MB.
     */
    private static void fillData(CompositeDataSupport dataSupport, JSONObject result) {
        result.put(MAX, (long) dataSupport.get(MAX) / unit);
        result.put(USED, (long) dataSupport.get(USED) / unit);
        result.put(COMMITTED, (long) dataSupport.get(COMMITTED) / unit);
    }


}
