/*
 * Checks the log Kafka topic named in the log config. A shut-down report gives SHUTSOWN; otherwise
 * two consumption samples of the topic, taken a pause apart, decide between FINE, BACKLOG and
 * UNKNOWN. Any exception is rethrown wrapped in RuntimeException.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.eye.api.loghealth.entity.config.KafkaConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.result.KafkaCheckResult;
import kd.bos.eye.api.loghealth.entity.status.KafkaStatus;
import kd.bos.eye.api.loghealth.helper.kafka.KafkaAdminHelper;
import kd.bos.eye.api.loghealth.helper.kafka.SampleTopicConsumptionInfo;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * Kafka健康性检查器
 * 1. kafka连接性
 * 2. kafka消费是否阻塞
 */
public class KafkaHealthChecker {
    public static KafkaCheckResult check() {

        LogConfig logConfig = LogConfigFactory.getLogConfig();
        KafkaConfig kafkaConfig = logConfig.getKafkaConfig();

        Properties props = kafkaConfig.getKafkaProperties();
        KafkaAdminHelper kafkaAdminHelper = new KafkaAdminHelper(props);
        KafkaCheckResult kafkaCheckResult = new KafkaCheckResult();
        kafkaCheckResult.setTopic(kafkaConfig.getTopic());

        try {
            if (kafkaAdminHelper.isShutdown()) {
                kafkaCheckResult.setKafkaStatus(KafkaStatus.SHUTSOWN);
                kafkaCheckResult.setMessage(KafkaStatus.SHUTSOWN.getDesc());
            } else {
                List<SampleTopicConsumptionInfo> consumptionInfos = getSampleTopicConsumptionInfos(kafkaAdminHelper, kafkaConfig.getTopic());

                KafkaStatus topicConsumeStatus = getTopicConsumeStatus(consumptionInfos);
                kafkaCheckResult.setKafkaStatus(topicConsumeStatus);
                kafkaCheckResult.setMessage(topicConsumeStatus.getDesc());
                kafkaCheckResult.setSampleTopicConsumptionInfos(consumptionInfos);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return kafkaCheckResult;
    }

    /**
     * Two samples are taken; the pause lets the offsets move when logs are produced and consumed.
     */
    public static List<SampleTopicConsumptionInfo> getSampleTopicConsumptionInfos(KafkaAdminHelper kafkaAdminHelper,String topic) {
        List<SampleTopicConsumptionInfo> sampleInfos = new ArrayList<>(3);

        sampleInfos.add(kafkaAdminHelper.getSampleTopicConsumptionInfo(topic));
        LogHealthUtils.waitForSomething(3000);
        sampleInfos.add(kafkaAdminHelper.getSampleTopicConsumptionInfo(topic));

        return sampleInfos;
    }

    private static KafkaStatus getTopicConsumeStatus(List<SampleTopicConsumptionInfo> consumptionInfos) {
        /*
         * 当前消费的offset和最新的数据offset都需要有变化,且lag存在一个阈值内,才能说是消费正常
         */
        int start = 0;
        int end = consumptionInfos.size() - 1;
        // Only the first and last samples are compared, and the lag comes from the last sample
        // alone.
        long curDiff = consumptionInfos.get(end).getCurrentOffset() - consumptionInfos.get(start).getCurrentOffset();
        long endDiff = consumptionInfos.get(end).getEndOffset() - consumptionInfos.get(start).getEndOffset();

        long lag = consumptionInfos.get(end).getLag();

        // FINE needs both offsets to have advanced and lag under 3000. Current 500→650, end
        // 700→800 and lag 150 give FINE.
        if (curDiff > 0 && endDiff > 0 && lag <3000) {
            return KafkaStatus.FINE;
        }

        // A lag of 3000 or more is BACKLOG even when both offsets moved, such as lag 4000. Lag
        // under 3000 with a stalled offset falls through to UNKNOWN.
        if(lag>=3000){
            return KafkaStatus.BACKLOG;
        }

        return KafkaStatus.UNKNOWN;
    }
}
