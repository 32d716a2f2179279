/*
 * Checks the log Elasticsearch endpoint named in the log config. A shut-down report gives
 * SHUTDOWN; otherwise two health samples taken a pause apart decide between FINE and UNKNOWN. The
 * URL, and the samples when taken, are returned in the result.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.config.LogESConfig;
import kd.bos.eye.api.loghealth.entity.result.ESCheckResult;
import kd.bos.eye.api.loghealth.entity.status.ESStatus;
import kd.bos.eye.api.loghealth.helper.es.ESHealthHelper;
import kd.bos.eye.api.loghealth.helper.es.SampleESHealthInfo;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * ES健康问题检查器
 */
public class ESHealthChecker {

    public static ESCheckResult check() {

        LogConfig logConfig = LogConfigFactory.getLogConfig();
        LogESConfig logEsConfig = logConfig.getLogEsConfig();

        ESHealthHelper esHealthHelper = new ESHealthHelper(logEsConfig);
        ESCheckResult esCheckResult = new ESCheckResult();
        esCheckResult.setUrl(logEsConfig.getUrl());

        // When shut down no samples are taken, so the sample list is left unset.
        if (esHealthHelper.isShutdown()) {
            esCheckResult.setEsStatus(ESStatus.SHUTDOWN);
            esCheckResult.setMessage(ESStatus.SHUTDOWN.getDesc());
        } else {
            List<SampleESHealthInfo> sampleESHealthInfos = getSampleESHealthInfos(esHealthHelper);
            ESStatus esStatus = getESStatus(sampleESHealthInfos);
            esCheckResult.setEsStatus(esStatus);
            esCheckResult.setMessage(esStatus.getDesc());
            esCheckResult.setSampleESHealthInfos(sampleESHealthInfos);
        }


        return esCheckResult;
    }

    public static List<SampleESHealthInfo> getSampleESHealthInfos(ESHealthHelper esHealthHelper) {
        List<SampleESHealthInfo> sampleESHealthInfos = new ArrayList<>();
        sampleESHealthInfos.add(esHealthHelper.getSampleESHealthInfo());
        // The pause between the samples gives the disk figure time to change.
        LogHealthUtils.waitForSomething(3000);
        sampleESHealthInfos.add(esHealthHelper.getSampleESHealthInfo());

        return sampleESHealthInfos;
    }

    /**
     * Compares only the first and last samples: FINE when disk indices grew (1000 to 1200 gives
     * 200), UNKNOWN on no growth or a drop. One sample compares with itself and gives 0; an empty
     * list throws IndexOutOfBoundsException.
     */
    public static ESStatus getESStatus(List<SampleESHealthInfo> sampleESHealthInfos) {
        int start = 0;
        int end = sampleESHealthInfos.size() - 1;

        long diffIndicesDisk = sampleESHealthInfos.get(end).getDiskIndices()
                - sampleESHealthInfos.get(start).getDiskIndices();

        if (diffIndicesDisk > 0) {
            return ESStatus.FINE;
        }

        return ESStatus.UNKNOWN;
    }
}
