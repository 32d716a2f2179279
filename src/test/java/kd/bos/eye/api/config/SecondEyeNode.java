package kd.bos.eye.api.config;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;

/**
 * A second eye process of the test cluster (127.0.0.2, its own port, same ZooKeeper and monitor DB), started once per JVM after
 * EyeTestBase's node and found through the node registry. Its routes are called as a proxied call (no login).
 */
public final class SecondEyeNode {

    /**
     * Set only after the child has registered; null means the node has not been started yet.
     */
    private static String url;

    private SecondEyeNode() {
    }

    /**
     * Synchronized so that tests calling it at the same time launch only one child process; later
     * calls return the cached URL.
     */
    public static synchronized String start() throws Exception {
        if (url != null) {
            return url;
        }
        int port;
        // Binding port 0 lets the OS choose a free port, which is released at once so the child
        // can bind it for both of its HTTP ports.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The child's stdout and stderr go to this temp file, which the start failure message
        // points to.
        Path log = Files.createTempFile("eye-second-node", ".log");
        Process process = new ProcessBuilder(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-da:org.elasticsearch...", "-cp", System.getProperty("java.class.path"),
                "-DclusterName=" + System.getProperty("clusterName"), "-DMONITOR_HTTP_PORT=" + port, "-DEYE_HTTP_PORT=" + port,
                "-Dlocalip=127.0.0.2", "-DappName=eye2", "-Dgov.zk.url=" + System.getProperty("gov.zk.url"), "-Deye.config.type=" + System.getProperty("eye.config.type"),
                "-Dmonitor.user=" + System.getProperty("monitor.user"), "-Dmonitor.password=" + System.getProperty("monitor.password"),
                "-Djava.awt.headless=true", "kd.bos.eye.EyeServerMain"))
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Stops the child when the test JVM exits, so no eye server outlives the run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms until the registry holds two eye nodes. It gives up after about 60
        // seconds or as soon as the child exits.
        for (int i = 0; EyeServerService.getAllEyeNodes().size() < 2; i++) {
            if (i > 600 || !process.isAlive()) {
                throw new IllegalStateException("the second eye node did not start, see " + log);
            }
            Thread.sleep(100);
        }
        url = "http://127.0.0.2:" + port;
        return url;
    }

    /** the answer of a route of the second node */
    public static JSONObject get(String path) throws Exception {
        // Each call builds its own HttpClient and parses the response body as a JSON object.
        return JSON.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(start() + path))
                .header(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }
}
