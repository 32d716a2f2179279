/*
 * Answers an HTTP request with the list of middleware services and whether each one accepts a TCP
 * connection. handle0 sends the caller's token to CosmiceyeAuth.middlewareList and, on errcode 0,
 * passes the returned data to MiddlewaresList, which probes every entry and copies it into plain
 * maps. Each outcome, failures included, ends in one JSON ApiResponse written by writeJson.
 */
package kd.bos.eye.api.sso.components;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.sso.components.impl.ComponentStatusCheckerBySocket;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 中间件列表和状态API
 */
public class MiddlewareListApiHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            String cookieToken = EyeAuther.getToken(exchange);
            CosmiceyeResponse rs = CosmiceyeAuth.get().middlewareList(cookieToken);
            if (rs != null) {
                if(rs.getErrcode() == 0){
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    response.setData(MiddlewaresList(rs.getData()));
                }else{
                    // A non-zero errcode from the remote service is passed through unchanged, with
                    // its description and no data.
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    response.setData(null);
                }
            } else {
                // Null means the remote call returned an empty body, reported as code 1 with a
                // localized message.
                response.setCode(1);
                response.setMsg(LangRes.get("SsoLoginHandler_3", "Third-party authentication request exception"));
            }
        }catch (Exception e){
            // Any exception, such as an unset auth URL, a failed post or a malformed entry,
            // becomes code -1 with its message.
            response.setCode(-1);
            response.setMsg("MiddlewareList exception, message: " + e.getMessage());
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    /**
     * Returns {"middlewaresList": [...]} with one map per entry of the "middlewares" list, or null
     * when data is null; a missing "middlewares" key throws in the loop and reaches handle0's
     * catch.
     */
    private Map<String, List> MiddlewaresList(Map<String, List> middlewares) {

        List<Map<String,Object>> middlewaresItems = new ArrayList<>();
        if (middlewares != null) {
            List<Map> middlewaresdatas = (List<Map>) middlewares.get("middlewares");
            for (Map middlewaresdata : middlewaresdatas) {
                Map<String,Object> map = new HashMap<>(8);
                map.put("type",middlewaresdata.get("type"));
                String ip = (String) middlewaresdata.get("ip");
                map.put("ip",ip);
                map.put("host_type",middlewaresdata.get("host_type"));
                int port = (int) middlewaresdata.get("port");
                map.put("port",port);
                map.put("version",middlewaresdata.get("version"));

                // Probes run one after another, so three entries that all time out hold the
                // request for about three seconds.
                String status = new ComponentStatusCheckerBySocket().check(middlewaresdata.get("type").toString(), ip, port);

                if(status.equals("ok")){
                    map.put("status","ok");
                    map.put("exception","");
                }else{
                    map.put("status","exception");
                    map.put("exception",status);
                }
                middlewaresItems.add(map);
            }
            //转成middlewaresList的map
            Map<String, List> middlewaresList = new HashMap<>(1);
            middlewaresList.put("middlewaresList",middlewaresItems);
            return middlewaresList;
        }
        return null;
    }
}
