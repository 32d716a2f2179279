// Launcher of a real Elasticsearch 6.8.23 node inside this JVM (http and transport over netty4, single-node discovery,
// data in a temp folder, new indices with 1 shard and 0 replicas), shared by the tests and the README's run.
// The JVM needs -da:org.elasticsearch... (ES 6.8 trips an assertion on this kernel's cgroup).
package servers;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsLauncher {
    private static String url;

    /** starts the node once per JVM on httpPort (0: a free port) and returns its URL, e.g. http://127.0.0.1:9200 */
    public static synchronized String start(int httpPort) throws Exception {
        if (url != null) {
            return url;
        }
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        int port = httpPort == 0 ? freePort() : httpPort;
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("eye-es").toString())
                .put("cluster.name", "eye-es")
                .put("node.name", "eye-es-0")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.tcp.port", freePort())
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null), List.of(Netty4Plugin.class), true) {
            @Override
            protected void registerDerivedNodeNameWithLogger(String nodeName) {
            }
        };
        node.start();
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", port)).build()) {
            Request template = new Request("PUT", "/_template/eye-zero-replicas");
            template.setJsonEntity("{\"index_patterns\":[\"*\"],\"order\":-1,\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0}}");
            client.performRequest(template);
            client.performRequest(new Request("GET", "/_cluster/health?wait_for_status=yellow&timeout=60s"));
        }
        url = "http://127.0.0.1:" + port;
        return url;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
