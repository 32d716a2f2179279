/*
 * Reports each HikariCP connection pool registered on this JVM's platform MBean server as JSON.
 * handle0 finds the pool MBeans that match a wildcard name. It reads four runtime counters from
 * each one and adds three sizing settings from the matching PoolConfig MBean when that MBean
 * exists. On success the response has code 0 and a list of per-pool maps. If any step fails it has
 * code -1 and the exception message.
 */
package kd.bos.eye.api.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 本节点的数据库连接池：连接池注册在 MBeanServer 上的 MBean（HikariCP: com.zaxxer.hikari:type=Pool (poolName)）
 */
public class DataSourceApiHandler extends AbstractHttpHandler {
    private static final Log logger = LogFactory.getLog(DataSourceApiHandler.class);
    /**
     * The wildcard inside the type value matches any pool name, so "Pool (HikariPool-1)" is found
     * under this pattern.
     */
    private static final String POOL_PATTERN = "com.zaxxer.hikari:type=Pool (*)";
    private static final String[] POOL_ATTRIBUTES = {"ActiveConnections", "IdleConnections", "TotalConnections", "ThreadsAwaitingConnection"};
    private static final String[] CONFIG_ATTRIBUTES = {"MaximumPoolSize", "MinimumIdle", "ConnectionTimeout"};

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            List<Map<String, Object>> pools = new ArrayList<>();
            for (ObjectName pool : server.queryNames(new ObjectName(POOL_PATTERN), null)) {
                String type = pool.getKeyProperty("type");
                // Takes the text between the first '(' and the last ')' of the type value, so
                // "Pool (db (a))" yields "db (a)".
                String name = type.substring(type.indexOf('(') + 1, type.lastIndexOf(')'));
                // Insertion order puts name first and then the attributes in array order in the
                // JSON output.
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", name);
                for (String attribute : POOL_ATTRIBUTES) {
                    info.put(attribute, server.getAttribute(pool, attribute));
                }
                // The config MBean sits in the same domain with type "PoolConfig (name)". The
                // isRegistered check lets a pool without one still report its counters.
                ObjectName config = new ObjectName(pool.getDomain() + ":type=PoolConfig (" + name + ")");
                if (server.isRegistered(config)) {
                    for (String attribute : CONFIG_ATTRIBUTES) {
                        info.put(attribute, server.getAttribute(config, attribute));
                    }
                }
                pools.add(info);
            }
            response.put("code", 0);
            response.put("data", pools);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", "");
            response.put("msg", e.getMessage());
            logger.error(e);
        }
        // Runs on both the success path and the failure path, so every request gets a JSON body.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
