/*
 * Answers an HTTP request with the list of databases and whether each one accepts a TCP
 * connection. handle0 sends the caller's token to CosmiceyeAuth.dbList and, on errcode 0, passes
 * the returned data to DBList, which probes every entry and rebuilds it as plain maps. Each
 * outcome, failures included, ends in one JSON ApiResponse written by writeJson.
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
 * 数据库列表和状态查询
 */
public class DBListApiHandler extends AbstractHttpHandler {

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            String cookieToken = EyeAuther.getToken(exchange);
            CosmiceyeResponse rs = CosmiceyeAuth.get().dbList(cookieToken);
            if (rs != null) {
                if(rs.getErrcode() == 0){
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    response.setData(DBList(rs.getData()));
                }else{
                    response.setCode(rs.getErrcode());
                    response.setMsg(rs.getDescription());
                    response.setData(null);
                }
            } else {
                // A null result means the remote call returned an empty body; the reply then
                // carries code 1, a localized message and no data.
                response.setCode(1);
                response.setMsg(LangRes.get("SsoLoginHandler_3", "Third-party authentication request exception"));
            }
        }catch (Exception e){
            // Any exception, such as an unset auth URL, a failed post or a malformed entry inside
            // DBList, becomes code -1 with its message.
            response.setCode(-1);
            response.setMsg("DBList exception, message: " + e.getMessage());
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    /**
     * Returns {"dbList": [...]} with one map per entry of the "dbs" list, or null when data is
     * null; probes run one after another, and each may wait up to a second to connect.
     */
    private Map<String, List> DBList(Map<String, List> dbs) {

        List<Map<String,Object>> dbItems = new ArrayList<>();
        if (dbs != null) {
            List<Map> dbsdatas = (List<Map>) dbs.get("dbs");
            for (Map dbsdata : dbsdatas) {
                Map<String,Object> map = new HashMap<>(8);
                map.put("type",dbsdata.get("type"));
                String ip = (String) dbsdata.get("ip");
                map.put("ip",ip);
                map.put("host_type",dbsdata.get("host_type"));
                // Unboxing cast: port must decode as an Integer, otherwise the ClassCastException
                // ends up as code -1.
                int port = (int) dbsdata.get("port");
                map.put("port",port);
                map.put("version",dbsdata.get("version"));

                String status = new ComponentStatusCheckerBySocket().check(dbsdata.get("type").toString(), ip, port);

                if(status.equals("ok")){
                    map.put("status","ok");
                    map.put("exception","");
                }else{
                    map.put("status","exception");
                    map.put("exception",status);
                }
                dbItems.add(map);
            }
            //转成dbList的map
            Map<String, List> dbList = new HashMap<>(1);
            dbList.put("dbList",dbItems);
            return dbList;
        }
        return null;
    }
}
