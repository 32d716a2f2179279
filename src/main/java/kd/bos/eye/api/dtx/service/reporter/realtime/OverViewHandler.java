/*
 * Serves the real-time overview report. It parses the JSON POST body into a ReporterSearchParam,
 * asks OverViewDao for a single overview record, and writes a JSON envelope with code, data and
 * msg. On success it sends code 0 with the data. If parsing or the query throws, the envelope
 * carries code -1, null data and the exception message, and it is still written.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.realtime.OverViewDao;
import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class OverViewHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        // The envelope always holds exactly three keys: code, data and msg.
        Map<String, Object> response = new HashMap<>(4);

        Map<String, Object> overViewDataMap = new HashMap<>();

        // This list only ever receives one record, so the client gets an array of length one under
        // overViewInfos.
        List<OverViewInfo> overViewInfos = new ArrayList<>();

        OverViewDao overViewDao = new OverViewDao();

        try {

            // Parsing happens inside the try, so a malformed or unmappable body produces the code
            // -1 reply instead of escaping the handler.
            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);

            overViewInfos.add(overViewDao.getOverViewInfo(reporterSearchParam));

            overViewDataMap.put("overViewInfos", overViewInfos);

            response.put("code", 0);
            response.put("data", overViewDataMap);
            response.put("msg", "success");

        } catch (Exception e) {

            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        // Written after the try/catch, so both the success and the failure envelopes are sent. An
        // IOException from writing propagates out of handle0.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
