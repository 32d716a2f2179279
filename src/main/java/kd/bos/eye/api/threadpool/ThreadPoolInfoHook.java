/*
 * Validates and applies three priority thread pool thresholds edited through the unified config
 * manager. beforeSave returns a non-empty message for a value it rejects. afterSave parses the
 * saved value into the matching static field of ThreadPoolStrategyImpl. afterSave does no checks
 * of its own, so a non-numeric value reaching it makes Integer.parseInt throw.
 */
package kd.bos.eye.api.threadpool;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.StringUtils;

public class ThreadPoolInfoHook implements UnifiedConfigHookService {
    // 线程池线程数最大阈值
    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD = "priority.threadpool.maxsize.max";
    // 线程池线程数溢出阈值
    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD = "priority.threadpool.overflow.max";
    public static final String PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD_DEFAULT = "50";
    // 线程池任务队列最大阈值
    public static final String KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD = "priority.threadpool.tasktype.queuesize.max";
    public static final String PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD_DEFAULT = "1000";
    /**
     * Rejection text for a max-threshold value outside 1 to 5000 inclusive.
     */
    public static final String msg_tip_max_thread_number = "请输入大于等于1且小于等于5000的正确数字";
    public static final String KEY_THRESHOLD_CONFIG_THRESHOLD_HOOK = "topoAnalysisThresholdHook";

    /**
     * One stateless instance is registered for all three keys under the thread pool config module,
     * and each hook method tells the keys apart by its key argument.
     */
    public static void registerHook() {
        ThreadPoolInfoHook hook = new ThreadPoolInfoHook();
        UnifiedConfigManager.registHookService(ConfigModule.P_THREAD_POOL_CONFIG.getNumber(),
                KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD, hook);
        UnifiedConfigManager.registHookService(ConfigModule.P_THREAD_POOL_CONFIG.getNumber(),
                KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD, hook);
        UnifiedConfigManager.registHookService(ConfigModule.P_THREAD_POOL_CONFIG.getNumber(),
                KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD, hook);
    }

    @Override
    public String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        String value = configParam.getValue();
        // Each branch first rejects non-numeric text, then range-checks the parsed int. For
        // example, "0" for the max threshold passes the numeric check but fails the lower bound of
        // 1. A numeric string beyond int range makes Integer.parseInt throw, and that exception
        // propagates out of beforeSave.
        int cfgNormalValue = 0;
        if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD)) {
            if (!StringUtils.isNumericString(value)) {
                return "请输入大于0且小于5000的正确数字";
            }
            cfgNormalValue = Integer.parseInt(value);
            if (cfgNormalValue < 1 || cfgNormalValue > 5000) {
                return msg_tip_max_thread_number;
            }
        } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD)) {
            if (!StringUtils.isNumericString(value)) {
                return "请输入大于0且小于500的正确数字";
            }
            cfgNormalValue = Integer.parseInt(value);
            // The overflow threshold accepts 0 through 500 inclusive, so "0" passes here while
            // "501" is rejected.
            if (cfgNormalValue < 0 || cfgNormalValue > 500) {
                return "请输入大于0且小于500的正确数字";
            }
        } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD)) {
            if (!StringUtils.isNumericString(value)) {
                return "请输入大于0且小于10000的正确数字";
            }
            cfgNormalValue = Integer.parseInt(value);
            // The queue threshold accepts 0 through 10000 inclusive.
            if (cfgNormalValue < 0 || cfgNormalValue > 10000) {
                return "请输入大于0且小于10000的正确数字";
            }
        }

        // An empty string means the value passed, and keys not handled above always pass.
        return "";
    }

    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        String value = configParam.getValue();
        // The new value goes straight into a static field, so it changes ThreadPoolStrategyImpl
        // for this whole JVM; this method does not persist it.
        if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_MAX_THRESHOLD)) {
            ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD = Integer.parseInt(value);
        } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_OVERFLOW_THRESHOLD)) {
            ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD = Integer.parseInt(value);
        } else if (key.equals(KEY_PRIORITY_THREAD_POOL_THREAD_TASKTYPE_QUEUE_MAX_THRESHOLD)) {
            ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = Integer.parseInt(value);
        }
    }
}
