// Stand-in for the platform's kd.bos.metric.MetricSystem: the node's Dropwizard MetricRegistry with its JVM gauges, reported to JMX in domain "kd.metrics".
package kd.bos.metric;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

public class MetricSystem {

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    static {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        registerGauge("kd.metrics.jvm.memory.heap.used", () -> memory.getHeapMemoryUsage().getUsed());
        registerGauge("kd.metrics.jvm.memory.heap.committed", () -> memory.getHeapMemoryUsage().getCommitted());
        registerGauge("kd.metrics.jvm.memory.heap.max", () -> memory.getHeapMemoryUsage().getMax());
        registerGauge("kd.metrics.jvm.memory.non-heap.used", () -> memory.getNonHeapMemoryUsage().getUsed());
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        registerGauge("kd.metrics.jvm.thread.count", threads::getThreadCount);
        registerGauge("kd.metrics.jvm.thread.daemon.count", threads::getDaemonThreadCount);
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        registerGauge("kd.metrics.jvm.system.cpuLoadAvg", () -> Math.max(os.getProcessCpuLoad(), 0) * 100);
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            String name = "kd.metrics.jvm.gc." + gc.getName().replaceAll("\\s+", "-");
            registerGauge(name + ".count", gc::getCollectionCount);
            registerGauge(name + ".time", gc::getCollectionTime);
        }
        JmxReporter.forRegistry(REGISTRY).inDomain("kd.metrics").build().start();
    }

    public static MetricRegistry getMetricRegistry() {
        return REGISTRY;
    }

    public static <T> Gauge<T> registerGauge(String name, Gauge<T> gauge) {
        return REGISTRY.register(name, gauge);
    }

    public static boolean remove(String name) {
        return REGISTRY.remove(name);
    }
}
