// Stand-in for the platform's logging set-up from the item log.config (JSON, see LogConfigFactory): when its "appenders"
// list "kafka", every log event of this node goes as one JSON document to the topic of its "kafka" part (sent by a
// background thread; events are dropped when Kafka lags too far behind).
package kd.bos.logging.logback;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kd.bos.instance.Instance;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

public class KafkaAppender extends AppenderBase<ILoggingEvent> {
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(10000);
    private final String topic;
    private final Properties props = new Properties();

    private KafkaAppender(JSONObject kafka) {
        topic = kafka.getString("topic");
        kafka.forEach((k, v) -> {
            if (!"topic".equals(k)) {
                props.put(k, String.valueOf(v));
            }
        });
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        props.put("linger.ms", "50");
    }

    /** attaches the appender to the root logger when log.config asks for it */
    public static synchronized void install() {
        String config = System.getProperty("log.config");
        JSONObject json = config == null ? null : JSONObject.parseObject(config);
        if (json == null || json.getJSONArray("appenders") == null || !json.getJSONArray("appenders").contains("kafka")
                || json.getJSONObject("kafka") == null) {
            return;
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        if (root.getAppender("kafka") != null) {
            return;
        }
        KafkaAppender appender = new KafkaAppender(json.getJSONObject("kafka"));
        appender.setName("kafka");
        appender.setContext(context);
        appender.start();
        root.addAppender(appender);
    }

    @Override
    public void start() {
        Thread sender = new Thread(this::send, "kafka-log-appender");
        sender.setDaemon(true);
        sender.start();
        super.start();
    }

    private void send() {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            while (isStarted() || !queue.isEmpty()) {
                producer.send(new ProducerRecord<>(topic, queue.take()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        // the producer's own logging must not feed back into it
        if (event.getLoggerName().startsWith("org.apache.kafka") || event.getLoggerName().startsWith("kafka")) {
            return;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject doc = new JSONObject(true);
        doc.put("time", utc.format(new Date(event.getTimeStamp())));
        doc.put("appName", Instance.getAppName());
        doc.put("instanceId", Instance.getInstanceId());
        doc.put("ip", Instance.getIp());
        doc.put("level", event.getLevel().toString());
        doc.put("className", event.getLoggerName());
        for (StackTraceElement frame : event.getCallerData()) {
            if (!frame.getClassName().startsWith("kd.bos.logging.")) {
                doc.put("methodName", frame.getMethodName());
                doc.put("line", frame.getLineNumber());
                break;
            }
        }
        doc.put("thread", event.getThreadName());
        doc.put("message", event.getFormattedMessage());
        if (event.getThrowableProxy() != null) {
            doc.put("stacktrace", ThrowableProxyUtil.asString(event.getThrowableProxy()));
        }
        JSONObject logtags = new JSONObject();
        if (event.getMDCPropertyMap() != null) {
            logtags.putAll(event.getMDCPropertyMap());
        }
        doc.put("logtags", logtags);
        queue.offer(doc.toJSONString());
    }
}
