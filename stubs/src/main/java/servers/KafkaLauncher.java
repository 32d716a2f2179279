// Launcher of a real Kafka 3.9.1 broker (KRaft, broker and controller in one) inside this JVM, log dirs in a temp folder,
// shared by the tests and the README's run.
package servers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

public class KafkaLauncher {
    private static String bootstrap;

    /** starts the broker once per JVM on port (0: a free port) and returns its bootstrap servers, e.g. 127.0.0.1:9092 */
    public static synchronized String start(int port) throws Exception {
        if (bootstrap != null) {
            return bootstrap;
        }
        int brokerPort = port == 0 ? EsLauncher.freePort() : port;
        int controllerPort = EsLauncher.freePort();
        Path dir = Files.createTempDirectory("eye-kafka");
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir.resolve("data").toString());
        p.put("num.partitions", "1");
        // Kafka's defaults of three replicas and min ISR 2 cannot be met by one broker, so its
        // internal topics would never be created.
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        Path config = dir.resolve("server.properties");
        try (OutputStream out = new FileOutputStream(config.toFile())) {
            p.store(out, null);
        }
        StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", config.toString() },
                new PrintStream(OutputStream.nullOutputStream()));
        // the broker and the clients are chatty
        for (String logger : new String[] { "kafka", "org.apache.kafka" }) {
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logger)).setLevel(Level.WARN);
        }
        KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(p, false), Time.SYSTEM);
        server.startup();
        bootstrap = "127.0.0.1:" + brokerPort;
        return bootstrap;
    }
}
