/*
 * Looks up log entries for one traceId over a window of LogQueryUtils.getMaxRange() days ending at
 * the current UTC clock time, with size defaulting to 1000. It calls the shorter LogQuery overload
 * with only traceId, size, the window, an empty keyword and slowLogger false. It then copies the
 * result's code, msg and data into the JSON reply.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 根据traceid查询日志(业务web服务器上的接口)，参数：traceId，size(可选，默认1000)；
 * 查询最近monitor.log.maxSearchRange天内的日志
 */
public class QueryLogHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String, Object> response = new HashMap<>(4);
		Map<String, String> params = getParams(exchange, false);
		String traceId = params.get("traceId");
		if (StringUtils.isEmpty(traceId)) {
			response.put("code", -1);
			response.put("msg", "traceId can not be empty");
		} else {
			try {
				// A non-numeric size makes parseInt throw, and the catch below turns that into
				// code -1.
				int size = StringUtils.isEmpty(params.get("size")) ? 1000 : Integer.parseInt(params.get("size"));
				// ES中的时间为UTC时间，查询时间按UTC的时刻传入
				LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
				// The UTC wall-clock value is re-read in the server's default zone. At UTC+8, a
				// UTC time of 02:00 becomes 02:00+08:00, which is the instant 18:00 UTC on the
				// previous day.
				Date begin = Date.from(now.minusDays(LogQueryUtils.getMaxRange()).atZone(ZoneId.systemDefault()).toInstant());
				Date end = Date.from(now.atZone(ZoneId.systemDefault()).toInstant());
				QueryResult result = LogQueryFactory.getLogQuery().query(null, null, null, null, null, null, null, null,
						null, traceId, null, null, null, null, null, size, begin, end, "", false, null);
				response.put("code", result.getCode());
				response.put("msg", result.getMsg());
				response.put("data", result.getData());
			} catch (Exception e) {
				response.put("code", -1);
				response.put("msg", "query log exception. message: " + e.getMessage());
			}
		}
		writeJson(JSONUtils.toString(response), exchange);
	}
}
