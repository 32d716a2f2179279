// Stand-in for the platform's kd.bos.logging.logback.filter.LogFilter: a logback TurboFilter holding the dynamic rules.
// The first rule (in the given order) that matches a logger and the MDC decides: at or above its level the event is
// logged whatever the logger's own level, below it the event is dropped; no match leaves the logger's level in force.
package kd.bos.logging.logback.filter;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

public class LogFilter extends TurboFilter {
    private static final LogFilter INSTANCE = new LogFilter();
    private static volatile List<Rule> rules = Collections.emptyList();

    public static synchronized void updateRule(List<Rule> ruleList) {
        rules = ruleList;
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (!context.getTurboFilterList().contains(INSTANCE)) {
            INSTANCE.start();
            context.addTurboFilter(INSTANCE);
        }
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        if (level == null) {
            return FilterReply.NEUTRAL;
        }
        long now = System.currentTimeMillis();
        for (Rule rule : rules) {
            if ((rule.getStartTime() > 0 && now < rule.getStartTime()) || (rule.getEndTime() > 0 && now > rule.getEndTime())
                    || (rule.getClassName() != null && !logger.getName().startsWith(rule.getClassName()))
                    || !matches(rule.getAppName(), Instance.getAppName()) || !matches(rule.getTenantId(), MDC.get("tenantId"))
                    || !matches(rule.getAccountId(), MDC.get("accountId")) || !matches(rule.getUserId(), MDC.get("userId"))
                    || !matches(rule.getAppId(), MDC.get("appId")) || !matches(rule.getFormId(), MDC.get("formId"))) {
                continue;
            }
            return level.toInt() >= rule.getLevel() ? FilterReply.ACCEPT : FilterReply.DENY;
        }
        return FilterReply.NEUTRAL;
    }

    private static boolean matches(String condition, String value) {
        return condition == null || condition.equals(value);
    }
}
