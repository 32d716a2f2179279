/*
 * Implements LogQuery by turning search parameters into an Elasticsearch JSON body with
 * ESQueryBuilder and running it through LogQueryUtils. Each query formats begin and end with the
 * shared date format into a LogQueryRequest, sets size and a from of 0, and passes both the
 * request and the JSON. getQueryFieldsMap turns the field arguments into a map of escaped values
 * and skips empty ones. The free-text keyword is split on spaces into wildcard terms over message
 * and stacktrace. Results are parsed into LogObject lists using the fixed columns list, and other
 * failures are rethrown wrapped in RuntimeException.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 基于HTTP接口查询ES日志
 */
public class HttpESLogQuery implements LogQuery {
	/**
	 * Used as the className filter when slow logs are requested without a class name.
	 */
	private static String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";
	/**
	 * Filled once by the static block and passed to jsonToListObject to pick the fields read from
	 * each hit.
	 */
	private static List<String> columns = new ArrayList<>(30);
	private static String default_columns = "appName,instanceId,appId,logtags.appId,level,line,ip,className,"
			+ "methodName,logtags.opKey,logtags.opMethod,logtags.formId,logtags.formName,"
			+ "message,message2,stacktrace,stacktrace2,time,logtags.traceId,logtags.tenantId,"
			+ "logtags.accountId,logtags.userId,logtags.userName,cost";//slowlog 加cost

	static {
		columns.addAll(Arrays.asList(default_columns.split(",")));
	}
	
	@Override
	public int countLogQuery(Date begin, Date end,Map<String,String> queryFields) {
		try {
			LogQueryRequest logQueryRequest = new LogQueryRequest();//查询日志，构建es的请求
			//设置查询时间点
			List<String> time = new ArrayList<>(2);
			SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
			String startTimeStr = sdf.format(begin);
			String endTimeStr = sdf.format(end);
			time.add(startTimeStr);
			time.add(endTimeStr);
			logQueryRequest.setTime(time);
			logQueryRequest.setSize(0);
			logQueryRequest.setFrom(0);

			String queryJson = ESQueryBuilder.build(null, null, queryFields, begin, end, 0, 0);
			return LogQueryUtils.count(logQueryRequest,queryJson);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
			String className, String methodName, String instanceId, String traceId, String userId, String userName,
			String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
			boolean slowLogger, String ip) {
		// Passes an empty slowQueryType and a cost of 0, which getQueryFieldsMap skips, so neither
		// a message wildcard nor a cost range is added.
		return query(appName, appId, opKey, opMethod, formId, formName, className, methodName, instanceId, traceId,
				userId, userName, tenantId, accountId, level, size, begin, end, keyword, slowLogger, "", ip, 0);
	}

	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName,
							 String className, String methodName, String instanceId, String traceId, String userId, String userName,
							 String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword,
							 boolean slowLogger, String slowQueryType, String ip, int cost) {
		try {
			Map<String, String> queryFields = getQueryFieldsMap(appName, appId, opKey, opMethod, formId, formName,
					className, methodName, instanceId, traceId, userId, userName, tenantId, accountId, level, slowLogger,
					slowQueryType, ip, cost);

			String[] keywordFields = new String[] { "message", "stacktrace" };
			// escape turns a null keyword into "" and trims it, then the text is split on spaces.
			// For example, "timeout db" yields two terms, and with two keyword fields that gives
			// four wildcard clauses.
			String[] keywords = StringUtils.split(escape(keyword), true, new char[] { ' ' });
			// from is fixed at 0, so only the first size hits are returned.
			String queryJson = ESQueryBuilder.build(keywords, keywordFields, queryFields, begin, end, size, 0);
			
			LogQueryRequest logQueryRequest = new LogQueryRequest();//查询日志，构建es的请求
			//设置查询时间点
			List<String> time = new ArrayList<>(2);
			SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
			String startTimeStr = sdf.format(begin);
			String endTimeStr = sdf.format(end);
			time.add(startTimeStr);
			time.add(endTimeStr);
			logQueryRequest.setTime(time);
			logQueryRequest.setSize(size);
			logQueryRequest.setFrom(0);
			return buildQueryResult(queryJson, LogQueryUtils.query(logQueryRequest,queryJson));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Map<String, String> getQueryFieldsMap(String appName, String appId, String opKey, String opMethod,
			String formId, String formName, String className, String methodName, String instanceId, String traceId,
			String userId, String userName, String tenantId, String accountId, String level, boolean slowLogger,
			String slowQueryType, String ip, int cost) {
		// 如果className为空且slowLogger=true 则使用slowLogger类名
		if (StringUtils.isEmpty(className) && slowLogger) {
			className = SLOW_LOGGER_CLASSNAME;
		}

		// Keys are Elasticsearch field names. ESQueryBuilder appends .keyword to them, except for
		// cost and slowQueryType.
		Map<String, String> queryFields = new HashMap<>(8);
		if (!StringUtils.isEmpty(appName)) {
			queryFields.put("appName", escape(appName));
		}
		if (!StringUtils.isEmpty(appId)) {
			queryFields.put("logtags.appId", escape(appId));
		}
		if (!StringUtils.isEmpty(opKey)) {
			queryFields.put("logtags.opKey", escape(opKey));
		}
		if (!StringUtils.isEmpty(opMethod)) {
			queryFields.put("logtags.opMethod", escape(opMethod));
		}
		if (!StringUtils.isEmpty(formId)) {
			queryFields.put("logtags.formId", escape(formId));
		}
		if (!StringUtils.isEmpty(formName)) {
			queryFields.put("logtags.formName", escape(formName));
		}
		if (!StringUtils.isEmpty(className)) {
			queryFields.put("className", escape(className));
		}
		if (!StringUtils.isEmpty(methodName)) {
			queryFields.put("methodName", escape(methodName));
		}
		if (!StringUtils.isEmpty(instanceId)) {
			queryFields.put("instanceId", escape(instanceId));
		}
		if (!StringUtils.isEmpty(traceId)) {
			queryFields.put("logtags.traceId", escape(traceId));
		}
		if (!StringUtils.isEmpty(userId)) {
			queryFields.put("logtags.userId", escape(userId));
		}
		if (!StringUtils.isEmpty(userName)) {
			queryFields.put("logtags.userName", escape(userName));
		}
		if (!StringUtils.isEmpty(tenantId)) {
			queryFields.put("logtags.tenantId", escape(tenantId));
		}
		if (!StringUtils.isEmpty(accountId)) {
			queryFields.put("logtags.accountId", escape(accountId));
		}
		if (!StringUtils.isEmpty(level)) {
			queryFields.put("level", escape(level));
		}
		if(!StringUtils.isEmpty(ip)){
			queryFields.put("ip", escape(ip));
		}

		if(!StringUtils.isEmpty(slowQueryType)){
			queryFields.put("slowQueryType", escape(slowQueryType));
		}
		// Only a positive cost adds a filter, and it becomes a gte range, so cost=0 returns hits
		// of every cost.
		if(cost > 0){
			queryFields.put("cost", String.valueOf(cost));
		}
		return queryFields;
	}
	
	/**
	 * A parse failure is returned as QueryResult(-1, message) instead of being thrown. On success,
	 * the request JSON is attached as postData.
	 */
	private QueryResult buildQueryResult(String requestJson, String responseJson) {
		List<LogObject> logList = new ArrayList<>();
		try {
			// 把查询结果Json data 转换成 List
			logList = LogQueryUtils.jsonToListObject(responseJson, columns);
		} catch (Exception e) {
			return new QueryResult(-1, e.getMessage());
		}
		
		QueryResult qr = new QueryResult(logList);
		qr.postData = requestJson;
		return qr;
	}

	/**
	 * Backslashes and double quotes get a leading backslash so the value fits inside a JSON
	 * string, and surrounding whitespace is then trimmed. For example, ` say "hi" ` becomes say
	 * \"hi\". Null becomes "".
	 */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString().trim();
	}
}
