// Stand-in for the AlgoX Flink JobManager's REST API (a JobManager commands other machines; none runs here): one
// TaskManager on this machine (its cores and memory, one slot per core), no jobs. Answers GET /config, /overview,
// /jobs/overview, /taskmanagers as Flink 1.x does; anything else is Flink's 404 {"errors":["Not found: ..."]}.
package servers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

public class FlinkJobManagerStandIn {
    private static final String VERSION = "1.17.2";
    private static HttpServer server;

    /** starts the REST API on port (0: a free port) and returns its URL, e.g. http://127.0.0.1:8081 */
    public static synchronized String start(int port) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? EsLauncher.freePort() : port), 0);
            server.createContext("/", FlinkJobManagerStandIn::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int cores = Runtime.getRuntime().availableProcessors();
        JSONObject json = new JSONObject(true);
        switch (path) {
            case "/config":
                json.put("refresh-interval", 3000);
                json.put("timezone-name", TimeZone.getDefault().getID());
                json.put("timezone-offset", TimeZone.getDefault().getRawOffset());
                json.put("flink-version", VERSION);
                json.put("flink-revision", "stand-in");
                break;
            case "/overview":
                // These counts are fixed at one task manager, every slot free and no jobs, while
                // Flink reports its live cluster.
                json.put("taskmanagers", 1);
                json.put("slots-total", cores);
                json.put("slots-available", cores);
                json.put("jobs-running", 0);
                json.put("jobs-finished", 0);
                json.put("jobs-cancelled", 0);
                json.put("jobs-failed", 0);
                json.put("flink-version", VERSION);
                json.put("flink-commit", "stand-in");
                break;
            case "/jobs/overview":
                // The job list is always empty here, while Flink lists each job it knows.
                json.put("jobs", new JSONArray());
                break;
            case "/taskmanagers":
                OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                JSONObject hardware = new JSONObject(true);
                hardware.put("cpuCores", cores);
                hardware.put("physicalMemory", os.getTotalMemorySize());
                hardware.put("freeMemory", Runtime.getRuntime().maxMemory());
                // Each task manager entry carries only these fields, while Flink also reports
                // others such as dataPort and timeSinceLastHeartbeat.
                JSONObject tm = new JSONObject(true);
                tm.put("id", "taskmanager-127.0.0.1");
                tm.put("path", "akka.tcp://flink@127.0.0.1:6122/user/rpc/taskmanager_0");
                tm.put("slotsNumber", cores);
                tm.put("freeSlots", cores);
                tm.put("hardware", hardware);
                JSONArray list = new JSONArray();
                list.add(tm);
                json.put("taskmanagers", list);
                break;
            default:
                JSONArray errors = new JSONArray();
                errors.add("Not found: " + path);
                json.put("errors", errors);
        }
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(json.containsKey("errors") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** java servers.FlinkJobManagerStandIn [port]: runs the stand-in (default port 8081) */
    public static void main(String[] args) throws Exception {
        System.out.println("flink jobmanager stand-in " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8081));
    }
}
