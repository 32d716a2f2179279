/*
 * Backend contract for log search: a count over a time window, plus two search overloads that take
 * many optional filters.
 */
package kd.bos.eye.api.log;

import java.util.Date;
import java.util.Map;

/**
 * 日志查询接口
 */
public interface LogQuery {

	int countLogQuery(Date begin, Date end, Map<String, String> queryFields);

	/**
	 * QueryLogHandler uses this overload, passing null for every filter except traceId.
	 */
	QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
			boolean slowLogger, String ip);

	/**
	 * Adds slowQueryType before ip and an int cost after it.
	 */
	QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
			boolean slowLogger, String slowQueryType, String ip, int cost);
}
