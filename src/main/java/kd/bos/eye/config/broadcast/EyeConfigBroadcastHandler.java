/*
 * Applies a configuration change that another node sends as a JSON POST body. If the body has no
 * "service" field, it sets key to value in the config service registered for the path. Otherwise
 * it calls the named static method by reflection, passing the path and the first two args. Any
 * failure is logged and reported as code -1 with the exception message, and a JSON reply is
 * written in every case.
 */
package kd.bos.eye.config.broadcast;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 接收其它节点的配置变更广播（见 EyeConfigBroadcastHelper）
 */
public class EyeConfigBroadcastHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(EyeConfigBroadcastHandler.class);

    @Override
    @SuppressWarnings("unchecked")
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> body = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
            String path = (String) body.get("path");
            String service = (String) body.get("service");
            if (service == null) {
                // This key/value form matches the body that the three-argument broadCast builds on
                // the sending node.
                EyeConfigServiceFactory.getEyeConfigService(path).getEyeConfigChanger()
                        .updateValue((String) body.get("key"), (String) body.get("value"));
            } else {
                List<Object> args = (List<Object>) body.get("args");
                // The target must be a static method taking (String, Object, Object), because
                // invoke gets a null receiver. args must hold at least two entries, or get throws.
                Class.forName(service).getMethod((String) body.get("method"), String.class, Object.class, Object.class)
                        .invoke(null, path, args.get(0), args.get(1));
            }
        } catch (Exception e) {
            log.error("EyeConfigBroadcastHandler error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
