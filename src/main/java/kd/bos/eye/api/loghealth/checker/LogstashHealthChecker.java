/*
 * Checks the log Logstash node named in the log config. A shut-down report gives SHUTDOWN;
 * otherwise two health samples taken a pause apart decide between FINE, BACKLOG and UNKNOWN, and
 * the samples are returned with the status. Any exception is rethrown wrapped in RuntimeException.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.config.LogstashConfig;
import kd.bos.eye.api.loghealth.entity.result.LogstashResult;
import kd.bos.eye.api.loghealth.entity.status.LogstashStatus;
import kd.bos.eye.api.loghealth.helper.logstash.LogstashHealthHelper;
import kd.bos.eye.api.loghealth.helper.logstash.SampleLogstashHealthInfo;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * Logstash健康检测器
 */
public class LogstashHealthChecker {
    public static LogstashResult check() {

        LogConfig logConfig = LogConfigFactory.getLogConfig();
        LogstashConfig logstashConfig = logConfig.getLogstashConfig();

        LogstashHealthHelper logstashHealthHelper = new LogstashHealthHelper(logstashConfig);

        LogstashResult logstashResult = new LogstashResult();
        logstashResult.setUrl(logstashConfig.getUrl());

        try {
            // When shut down no samples are taken, so the sample list is left unset.
            if (logstashHealthHelper.isShutdown()) {
                logstashResult.setLogstashStatus(LogstashStatus.SHUTDOWN);
                logstashResult.setMessage(LogstashStatus.SHUTDOWN.getDesc());
            } else {
                List<SampleLogstashHealthInfo> sampleLogstashHealthInfos = getSampleLogstashHealthInfos(logstashHealthHelper);
                LogstashStatus logstashStatus = getLogstashStatus(sampleLogstashHealthInfos);
                logstashResult.setSampleLogstashHealthInfos(sampleLogstashHealthInfos);
                logstashResult.setLogstashStatus(logstashStatus);
                logstashResult.setMessage(logstashStatus.getDesc());
            }
            return logstashResult;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<SampleLogstashHealthInfo> getSampleLogstashHealthInfos(LogstashHealthHelper logstashHealthHelper) {
        //保存两次采样信息
        List<SampleLogstashHealthInfo> sampleLogstashHealthInfos = new ArrayList<>();
        sampleLogstashHealthInfos.add(logstashHealthHelper.getLogstashHealthInfo());
        // The pause between the samples lets the in and out counters move.
        LogHealthUtils.waitForSomething(3000);
        sampleLogstashHealthInfos.add(logstashHealthHelper.getLogstashHealthInfo());
        return sampleLogstashHealthInfos;
    }

    /**
     * inDiff and outDiff are how far the in and out counters grew from the first to the last
     * sample. diff is in minus out at the last sample only. FINE needs both counters to grow and
     * diff under 3000: in 10000→10500 and out 9000→9400 give diff 1100 and FINE. A diff of 3000 or
     * more is BACKLOG even if both grew, and a stalled counter with diff under 3000 is UNKNOWN.
     */
    private static LogstashStatus getLogstashStatus(List<SampleLogstashHealthInfo> sampleLogstashHealthInfos) {
        int start = 0;
        int end = sampleLogstashHealthInfos.size() - 1;

        long inDiff = sampleLogstashHealthInfos.get(end).getIn() - sampleLogstashHealthInfos.get(start).getIn();
        long outDiff = sampleLogstashHealthInfos.get(end).getOut() - sampleLogstashHealthInfos.get(start).getOut();
        long diff = sampleLogstashHealthInfos.get(end).getIn() - sampleLogstashHealthInfos.get(end).getOut();

        if (inDiff > 0 && outDiff > 0 && diff < 3000) {
            return LogstashStatus.FINE;
        }

        if (diff >= 3000) {
            return LogstashStatus.BACKLOG;
        }

        return LogstashStatus.UNKNOWN;
    }
}
