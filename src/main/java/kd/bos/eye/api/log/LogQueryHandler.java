/*
 * Runs a paged log search from a POSTed LogQueryRequest. It requires the time list and optionally
 * decodes the keyword. It then returns the rows from LogQueryUtils.query together with a separate
 * count as total.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.Encrypt;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 日志查询：按时间、级别、应用、类名、关键字、traceId等条件分页查询ES中的日志
 */
public class LogQueryHandler extends AbstractHttpHandler {

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		Map<String, Object> response = new HashMap<>(8);
		try {
			LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);
			// A missing body and a missing time list both take the error branch below.
			List<String> time = req != null ? req.getTime() : null;
			if (time != null) {
				// 页面开启关键字加密时，关键字以十六进制字节串传入
				if (new LogDatasourceHandler().logKeywordEncryptEnable() && StringUtils.isNotEmpty(req.getKeyword())) {
					// The decoded keyword is written back into the request, so the query and count
					// calls both see it.
					req.setKeyword(Encrypt.decryptAscii(req.getKeyword()));
				}
				response.put("data", LogQueryUtils.jsonToDataArray(LogQueryUtils.query(req)));
				response.put("total", LogQueryUtils.count(req));
				response.put("code", 0);
			} else {
				response.put("code", -1);
				response.put("msg", LangRes.get("LogQueryHandler_70", "查询时间不能为空"));
			}
		} catch (Exception e) {
			// Exceptions from parsing, decoding, querying or counting all end here with code -1.
			response.put("code", -1);
			response.put("msg", "query log exception. message: " + e.getMessage());
		}
		writeJson(JSONUtils.toString(response), exchange);
	}
}
