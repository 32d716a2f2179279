/*
 * Serves the service-instance topology for a time window and an optional instance, read from a
 * storage backend chosen by a system property. start must be in yyyy-MM-dd HH:mm:ss form, and a
 * missing end means now. A date that fails to parse yields code -1 with the parse message, and the
 * JSON response is written in both cases.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

/**
 * 实例拓扑图
 */
public class ServiceInstTopologyHandler extends AbstractHttpHandler {

    /**
     * The backend type defaults to elasticsearch; it is resolved once at class load and shared by
     * all requests.
     */
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    private final static Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A new formatter per request, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Object> response = new ApiResponse<>();

        // Only ParseException is caught here. Other failures, such as a null start reaching parse,
        // leave handle0.
        try {
            Map<String, String> params = getParams(exchange, false);
            String start = params.get("start");
            String end = params.get("end");
            String instance = params.get("instance");
            List<Map<String, Object>> list = storage.queryServiceInstTopology(
                    dateFormat.parse(start),
                    end != null ? dateFormat.parse(end) : new Date(),
                    instance);
            response.setCode(0);
            response.setData(list);
        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("query topology error,error message:" + e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }
}
