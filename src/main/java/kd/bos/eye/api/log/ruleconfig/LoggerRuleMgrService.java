/*
 * Keeps the log filter's rule set in step with rules stored in the database, and reloads it when a
 * stored rule's start or end time arrives. registerEyeConfigService hooks two callbacks into an
 * EyeConfigService for a config path: a scene callback that decides whether a pull should update,
 * and an update callback that rebuilds the rules. The private updateRule loads enabled rules,
 * turns them into Rule objects and hands them to the public updateRule. That method sorts them,
 * pushes them to LogFilter and records the earliest future start and end times in two shared
 * static fields, which the scene callback reads to trigger or schedule the next reload.
 */
package kd.bos.eye.api.log.ruleconfig;

import ch.qos.logback.classic.Level;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dlock.DLock;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.government.Constant;
import kd.bos.logging.logback.filter.LogFilter;
import kd.bos.logging.logback.filter.Rule;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 日志过滤规则管理类
 */
public class LoggerRuleMgrService {
    /**
     * Earliest start time, in epoch milliseconds, that was still in the future among the last
     * applied rules. It is Long.MAX_VALUE when there was none, and 0 before any update, so the
     * first scheduled pull always asks for an update.
     */
    private static final AtomicLong minExpectStartTime = new AtomicLong();
    private static final AtomicLong minExpectEndTime = new AtomicLong();
    /**
     * Runs one-shot delayed reloads for start or end times that fall before the next regular pull;
     * each thread gets a numbered name from seq.
     */
    private static final ScheduledExecutorService scheduleExecutorService = new ScheduledThreadPoolExecutor(0, new ThreadFactory() {
        private AtomicInteger seq = new AtomicInteger();
        @Override
        public Thread newThread(@NotNull Runnable r) {
            return new Thread(r, "LoggerRuleMgrService_updateRule_" + seq.getAndIncrement());
        }
    });
    /**
     * Null until registerEyeConfigService runs, so getEyeConfigService returns null before that.
     */
    private static EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService(
                "/runtime/monitor/config/logRuleConfig", (String scene) -> {
                    Map<String, String> rtn = null;
                    if ("initDataFromDB".equals(scene)) {
                        rtn = new HashMap<>(1);
                        rtn.put("updateType", "init");
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        int schedulePeriodSeconds = Constant.MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS;
                        long inaccurateSeconds = 10;
                        long currentTimeMillis = System.currentTimeMillis();
                        long minExpectStartTimeStamp = minExpectStartTime.get();
                        // A recorded start time has passed since the rules were last applied, so
                        // this pull asks for a reload. When no future start exists the field holds
                        // Long.MAX_VALUE, and adding the period wraps it to a negative number, so
                        // the else branch is skipped too.
                        if (currentTimeMillis > minExpectStartTimeStamp) {
                            rtn = new HashMap<>(1);
                            rtn.put("updateType", "schedule");
                        } else if ((minExpectStartTimeStamp + schedulePeriodSeconds * 1000L) > currentTimeMillis) {
                            long betweenTimeMillis = minExpectStartTimeStamp - currentTimeMillis;
                            if (betweenTimeMillis < (schedulePeriodSeconds - inaccurateSeconds) * 1000L) {
                                scheduleExecutorService.schedule(()->{
                                    updateRule("updateType", "schedule");
                                }, betweenTimeMillis, TimeUnit.MILLISECONDS);
                            }
                        }

                        // Same test for the earliest future end time, so an expiring rule is
                        // dropped on time; both tests can set rtn or schedule a task in the same
                        // pull.
                        long minExpectEndTimeStamp = minExpectEndTime.get();
                        if (currentTimeMillis > minExpectEndTimeStamp) {
                            rtn = new HashMap<>(1);
                            rtn.put("updateType", "schedule");
                        } else if ((minExpectEndTimeStamp + schedulePeriodSeconds * 1000L) > currentTimeMillis) {
                            long betweenTimeMillis = minExpectEndTimeStamp - currentTimeMillis;
                            if (betweenTimeMillis < (schedulePeriodSeconds - inaccurateSeconds) * 1000L) {
                                scheduleExecutorService.schedule(()->{
                                    updateRule("updateType", "schedule");
                                }, betweenTimeMillis, TimeUnit.MILLISECONDS);
                            }
                        }
                        // Only a node that wins tryLock updates the stored execute status during
                        // this pull; the others skip it.
                        DLock dLock = DLock.create("/eye/LoggerRule/updateExecuteStatus");
                        try {
                            if (dLock.tryLock()) {
                                LogRuleConfigDbHelper.updateExecuteStatus();
                            }
                        } finally {
                            dLock.unlock();
                        }
                    }
                    return rtn;
                }, (String key, String value) -> {
                    // Update callback; the key is passed through and decides, in the public
                    // updateRule, whether a follow-up reload is scheduled.
                    updateRule(key, value);
                });
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * 更新日志规则
     */
    private static void updateRule(String key, String value) {
        // Only enabled rules whose status is not started or executing are loaded.
        List<LogRuleVo> enableRule = LogRuleConfigDbHelper.getRuleByStatus("enable", new String[]{
                LogRuleExecuteStatus.NOT_STARTED.getStatus(),
                LogRuleExecuteStatus.EXECUTING.getStatus()});
        List<Rule> ruleList = new ArrayList<>(enableRule.size());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentTimeMillis = System.currentTimeMillis();
        // Each stored rule maps to one Rule; returning from the lambda skips a rule with no level,
        // an expired window, or an unparsable date or duration.
        enableRule.forEach(logRuleVo -> {
            Rule rule = new Rule();
            if (StringUtils.isEmpty(logRuleVo.getLevelStr())) {
                return;
            }
            rule.setLevelStr(logRuleVo.getLevelStr());
            // Level.toLevel falls back to ERROR for a level string it does not recognise.
            rule.setLevel(Level.toLevel(logRuleVo.getLevelStr(), Level.ERROR).toInt());
            String effectiveDate = logRuleVo.getEffectiveDate();
            if (StringUtils.isNotEmpty(effectiveDate)) {
                try {
                    // The date is read as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone, and
                    // the duration is in minutes. A start of 10:00:00 with duration "30" gives an
                    // end 1800000 ms later. A duration of zero or less sets no end time, and a
                    // missing or non-numeric duration throws and drops the rule.
                    Date effectiveDateObj = dateFormat.parse(effectiveDate);
                    rule.setStartTime(effectiveDateObj.getTime());
                    String effectiveDuration = logRuleVo.getEffectiveDuration();
                    long duration = Long.parseLong(effectiveDuration);
                    if (duration > 0) {
                        long endTime = rule.getStartTime() + duration * 60 * 1000;
                        if (endTime < currentTimeMillis) {
                            //已经过期的规则直接忽略
                            return;
                        }
                        rule.setEndTime(endTime);
                    }
                } catch (Exception ignore) {
                    return;
                }
            }
            rule.setClassName(nullIfEmpty(logRuleVo.getClassName()));
            rule.setAccountId(nullIfEmpty(logRuleVo.getAccountId()));
            rule.setAppId(nullIfEmpty(logRuleVo.getAppId()));
            rule.setAppName(nullIfEmpty(logRuleVo.getAppName()));
            rule.setFormId(nullIfEmpty(logRuleVo.getFormId()));
            rule.setTenantId(nullIfEmpty(logRuleVo.getTenantId()));
            rule.setUserId(nullIfEmpty(logRuleVo.getUserId()));
            ruleList.add(rule);
        });
        // Scheduled reloads call in with key "updateType", which turns off the follow-up
        // scheduling in the public method.
        updateRule(ruleList, key);
    }

    private static String nullIfEmpty(String str) {
        return (StringUtils.isEmpty(str)) ? null : str;
    }

    /**
     * 更新日志规则
     */
    public static void updateRule(List<Rule> ruleList, String key) {
        // A null list changes nothing: the filter and the recorded times keep their earlier
        // values. An empty list clears the filter and resets both times to Long.MAX_VALUE.
        if (ruleList == null) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        AtomicLong tempMinExpectStartTime = new AtomicLong(Long.MAX_VALUE);
        AtomicLong tempMinExpectEndTime = new AtomicLong(Long.MAX_VALUE);
        if (!ruleList.isEmpty()) {
            List<Rule> effectRuleList = new ArrayList<>(ruleList.size());
            // Only start and end times above zero and still in the future count toward the
            // earliest times; every rule is kept whatever its times.
            ruleList.forEach(rule -> {
                long startTime = rule.getStartTime();
                if (startTime > 0) {
                    if ((startTime > currentTimeMillis) && (tempMinExpectStartTime.get() > startTime)) {
                        //生效时间未到。需要等到指定时间。
                        tempMinExpectStartTime.set(startTime);
                    }
                }
                long endTime = rule.getEndTime();
                if (endTime > 0) {
                    if ((endTime > currentTimeMillis) && (tempMinExpectEndTime.get() > endTime)) {
                        tempMinExpectEndTime.set(endTime);
                    }
                }
                rule.updateSort();
                effectRuleList.add(rule);
            });
            // Sorted by the value updateSort computed, highest first.
            effectRuleList.sort((o1, o2) -> Integer.compare(o2.getSort(), o1.getSort()));
            ruleList = effectRuleList;
        }

        minExpectStartTime.set(tempMinExpectStartTime.get());
        minExpectEndTime.set(tempMinExpectEndTime.get());
        LogFilter.updateRule(ruleList);
        //非手动更新，当前有生效规则时间
        if (!key.equals("updateType") && (tempMinExpectStartTime.get() > System.currentTimeMillis())) {
            int schedulePeriodSeconds = Constant.MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS;
            long inaccurateSeconds = 10;
            long betweenTimeMillis = tempMinExpectStartTime.get() - System.currentTimeMillis();
            if (betweenTimeMillis < (schedulePeriodSeconds - inaccurateSeconds) * 1000L) {
                scheduleExecutorService.schedule(()->{
                    updateRule("updateType", "schedule");
                }, betweenTimeMillis, TimeUnit.MILLISECONDS);
            }
        }
    }
}
