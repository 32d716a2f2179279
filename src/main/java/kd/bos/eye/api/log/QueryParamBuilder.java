/*
 * Turns a log query request into the Elasticsearch query JSON. builder parses the time range,
 * splits the keyword and collects the field filters, then hands all of them to ESQueryBuilder with
 * message and stacktrace as the keyword fields.
 */
package kd.bos.eye.api.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 由查询请求构造ES查询json
 */
public class QueryParamBuilder {
	private final LogQueryRequest request;

	private QueryParamBuilder(LogQueryRequest request) {
		this.request = request;
	}

	public static QueryParamBuilder build(LogQueryRequest request) {
		return new QueryParamBuilder(request);
	}

	public String builder() {
		SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
		Date start;
		Date end;
		try {
			// The time list must hold the start at index 0 and the end at index 1, in the format
			// from LogQueryUtils; a badly formatted time becomes a KDException.
			start = sdf.parse(request.getTime().get(0));
			end = sdf.parse(request.getTime().get(1));
		} catch (ParseException e) {
			throw new KDException("The param logQueryRequest.time field error", e);
		}
		// The keyword is escaped before it is split on spaces, so "a b" gives two terms; an empty
		// keyword passes null.
		String[] keywords = StringUtils.isEmpty(request.getKeyword()) ? null
				: StringUtils.split(HttpESLogQuery.escape(request.getKeyword()), true, new char[] { ' ' });
		return ESQueryBuilder.build(keywords, new String[] { "message", "stacktrace" }, getFilters(), start, end,
				request.getSize(), request.getFrom());
	}

	private Map<String, String> getFilters() {
		Map<String, String> filters = new HashMap<>(16);
		filters.put("appName", request.getAppName());
		filters.put("logtags.appId", request.getAppId());
		filters.put("logtags.opKey", request.getOpKey());
		filters.put("logtags.opMethod", request.getOpMethod());
		filters.put("logtags.formId", request.getFormId());
		filters.put("logtags.formName", request.getFormName());
		filters.put("className", request.getClassName());
		filters.put("methodName", request.getMethodName());
		filters.put("instanceId", request.getInstanceId());
		filters.put("logtags.traceId", request.getTraceId());
		filters.put("logtags.userId", request.getUserID());
		filters.put("logtags.userName", request.getUserName());
		filters.put("logtags.tenantId", request.getTenantId());
		filters.put("logtags.accountId", request.getAccountId());
		filters.put("level", request.getLevel());
		filters.put("ip", request.getIp());
		filters.put("slowQueryType", request.getSlowQueryType());
		// Every filter value is escaped in place; cost is added afterwards, unescaped, and only
		// when it is greater than zero.
		filters.replaceAll((key, value) -> HttpESLogQuery.escape(value));
		if (request.getCost() > 0) {
			filters.put("cost", String.valueOf(request.getCost()));
		}
		return filters;
	}
}
