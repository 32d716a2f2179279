// Stand-in for Logstash (no package of it can be had here): does the log pipeline's work, a kafka input (consumer group
// "logstash") feeding an elasticsearch output (index <prefix><yyyy-MM-dd of the event's UTC time>, @timestamp = time),
// counts events in/filtered/out, and answers the monitoring API: GET / and GET /_node/stats/events.
package servers;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

public class LogstashStandIn {
    private static final AtomicLong in = new AtomicLong();
    private static final AtomicLong filtered = new AtomicLong();
    private static final AtomicLong out = new AtomicLong();
    private static String url;

    /** starts the pipeline once per JVM and returns the monitoring API URL, e.g. http://127.0.0.1:9600 */
    public static synchronized String start(String bootstrapServers, String topic, String esUrl, String indexPrefix,
            int httpPort) throws Exception {
        if (url != null) {
            return url;
        }
        int port = httpPort == 0 ? EsLauncher.freePort() : httpPort;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Any path other than "/" gets 404. For "/", the host, version, name and status are fixed
        // in this code, while a running Logstash reports its own values and adds fields such as
        // id.
        http.createContext("/", exchange -> reply(exchange, "/".equals(exchange.getRequestURI().getPath())
                ? "{\"host\":\"127.0.0.1\",\"version\":\"6.8.23\",\"http_address\":\"127.0.0.1:" + port
                        + "\",\"name\":\"logstash-stand-in\",\"status\":\"green\"}"
                : null));
        // Only in, filtered and out are returned; a running Logstash's /_node/stats/events also
        // reports duration_in_millis and queue_push_duration_in_millis.
        http.createContext("/_node/stats/events", exchange -> reply(exchange, "{\"events\":{\"in\":" + in.get()
                + ",\"filtered\":" + filtered.get() + ",\"out\":" + out.get() + "}}"));
        http.start();

        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("group.id", "logstash");
        props.put("client.id", "logstash-0");
        props.put("auto.offset.reset", "earliest");
        props.put("auto.commit.interval.ms", "1000");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        Thread pipeline = new Thread(() -> run(props, topic, esUrl, indexPrefix), "logstash-pipeline");
        pipeline.setDaemon(true);
        pipeline.start();
        url = "http://127.0.0.1:" + port;
        return url;
    }

    private static void run(Properties props, String topic, String esUrl, String indexPrefix) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
                RestClient es = RestClient.builder(HttpHost.create(esUrl)).build()) {
            consumer.subscribe(Collections.singletonList(topic));
            while (true) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(200));
                if (records.isEmpty()) {
                    continue;
                }
                StringBuilder bulk = new StringBuilder();
                for (ConsumerRecord<String, String> record : records) {
                    in.incrementAndGet();
                    JSONObject doc;
                    try {
                        doc = JSONObject.parseObject(record.value());
                    } catch (Exception e) {
                        doc = new JSONObject();
                        doc.put("message", record.value());
                    }
                    if (doc.getString("time") == null) {
                        doc.put("time", utc.format(new Date()));
                    }
                    doc.put("@timestamp", doc.getString("time"));
                    filtered.incrementAndGet();
                    bulk.append("{\"index\":{\"_index\":\"").append(indexPrefix).append(doc.getString("time"), 0, 10)
                            .append("\",\"_type\":\"doc\"}}\n").append(doc.toJSONString()).append('\n');
                }
                // When the bulk request fails, the whole batch is dropped with no retry, and the
                // consumer keeps polling past it, so those events are lost; the Logstash
                // elasticsearch output retries such failures instead.
                try {
                    Request request = new Request("POST", "/_bulk");
                    request.setJsonEntity(bulk.toString());
                    es.performRequest(request);
                    out.addAndGet(records.count());
                } catch (IOException e) {
                    // like Logstash, events that can't be delivered are not counted out
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, json == null ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * java -da:org.elasticsearch... servers.LogstashStandIn [esPort kafkaPort logstashPort topic indexPrefix]:
     * runs Elasticsearch, a Kafka broker and this pipeline in one JVM (defaults 9200 9092 9600 cosmic-log &lt;clusterName&gt;-log-)
     */
    public static void main(String[] args) throws Exception {
        String esUrl = EsLauncher.start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        String kafka = KafkaLauncher.start(args.length > 1 ? Integer.parseInt(args[1]) : 9092);
        String logstash = start(kafka, args.length > 3 ? args[3] : "cosmic-log", esUrl,
                args.length > 4 ? args[4] : System.getProperty("clusterName") + "-log-",
                args.length > 2 ? Integer.parseInt(args[2]) : 9600);
        System.out.println("elasticsearch " + esUrl + ", kafka " + kafka + ", logstash " + logstash);
    }
}
