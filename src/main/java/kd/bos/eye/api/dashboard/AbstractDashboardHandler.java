/*
 * Base for dashboard HTTP handlers that stops a request when no database is configured. handle0
 * checks DBHelper.dbIsConfigured. If the check fails, it writes code 1 with isConfiged set to
 * false and goes no further. Otherwise it records isConfiged as true in returnMap and hands the
 * exchange to the subclass's handle1, which writes its own response. isFromCosmiceye lets
 * subclasses pick their tables from the "from" query parameter.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public abstract class AbstractDashboardHandler extends AbstractHttpHandler {

    // 返回数据, 含数据库是否已配置标识
    protected Map<String, Object> returnMap = new HashMap<>(2);
    private static final String DB_CONFIG_KEY = "isConfiged";

    private static final String COSMIC_EYE_PAGE = "cosmiceye";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // 先查询是否配置数据库
        if (!DBHelper.dbIsConfigured()) {
            response.setCode(1);
            returnMap.put(DB_CONFIG_KEY, false);
            // returnMap is an instance field, so this response carries whatever entries it already
            // holds, with isConfiged overwritten on each call.
            response.setData(returnMap);
            response.setMsg("The db is not configuration");
            writeJson(JSONUtils.toString(response), exchange);
        } else {
            returnMap.put(DB_CONFIG_KEY, true);
            //继续执行实现类中的handle
            handle1(exchange);
        }
    }

    protected boolean isFromCosmiceye(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String query = uri.getQuery();
        Map<String, String> params = EyeUriQuery.toMap(query);
        String pageFrom = params.get("from");
        // True only when "from" is exactly "cosmiceye", case-sensitive. A missing parameter or any
        // other value gives false.
        if(!StringUtils.isEmpty(pageFrom) && COSMIC_EYE_PAGE.equals(pageFrom)){
            return true;
        }
        return false;
    }

    protected abstract void handle1(HttpExchange exchange) throws IOException;

}
