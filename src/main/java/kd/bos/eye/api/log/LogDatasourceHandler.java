/*
 * Returns the configured log data sources as value/label pairs for a selector, built from each
 * source's number and name, together with whether log keyword encryption is on. When at least one
 * source exists, an ALL entry with the value AllDataSourceQuery is appended last and also set as
 * the default. With no sources the list is empty and no default key is present. Any exception
 * gives code -1 with the stack trace.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

/**
 * 多数据源配置列表接口
 */
public class LogDatasourceHandler extends AbstractHttpHandler {

    public static final String VALUE_STR = "value";

    public static final String LABEL_STR = "label";

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {

            List<Map<String, String>> datasource = new ArrayList<>(4);
            Map<String, Object> data = new HashMap<>(2);

            List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getMuiltDataSources();
            for (LogDataSourceInfo logDataSourceInfo : logDataSourceInfos) {
                Map<String, String> map = new HashMap<>(8);
                map.put(VALUE_STR, logDataSourceInfo.getNumber());
                map.put(LABEL_STR, logDataSourceInfo.getName());
                datasource.add(map);
            }
            // 设置默认值
            if (!logDataSourceInfos.isEmpty()) {
                Map<String, String> map = new HashMap<>(8);
                map.put(VALUE_STR, "AllDataSourceQuery");
                map.put(LABEL_STR, "ALL");
                datasource.add(map);
                data.put("default", "AllDataSourceQuery");
            }

            data.put("datasource", datasource);
            data.put("logKeywordEncryptEnable",logKeywordEncryptEnable());
            response.setData(data);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Reads the system property on each call with a default of true. Boolean.parseBoolean ignores
     * case, and any value other than "true" gives false.
     */
    public boolean logKeywordEncryptEnable() {
        return Boolean.parseBoolean(System.getProperty("monitor.log.keyword.encrypt.enable", "true"));
    }
}
