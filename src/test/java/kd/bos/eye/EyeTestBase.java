package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.logging.logback.KafkaAppender;
import servers.EsLauncher;
import servers.KafkaLauncher;
import servers.LogstashStandIn;

/**
 * Base of the tests that go through the running program: once per JVM it starts a ZooKeeper (curator-test),
 * sets the settings, runs EyeServerMain.main on a free port, logs in as the init user and saves the monitor DB
 * config (H2 in a temp dir) the way the UI does. Routes are then called over HTTP with get/post.
 */
public abstract class EyeTestBase {

    protected static final String CLUSTER = "eyetest";
    protected static final String INIT_USER = "admin";
    protected static final String INIT_PASSWORD = "Admin@1234";

    protected static TestingServer zk;
    protected static int port;
    protected static String baseUrl;
    protected static Path dbDir;
    /** the session token and CSRF token of the logged-in user (sent with every get/post) */
    protected static String token;
    protected static String csrfToken;

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private static boolean started;
    private static boolean logServersStarted;

    @BeforeAll
    static synchronized void startEye() throws Exception {
        if (started) {
            return;
        }
        // The flag is set before the work below. If a step throws, later classes do not try again.
        started = true;
        zk = new TestingServer(true);
        // Binding port 0 asks the OS for a free port. The socket is closed again so that
        // EyeServerMain can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        baseUrl = "http://127.0.0.1:" + port;
        dbDir = Files.createTempDirectory("eye-monitor-db");
        // These settings are set before EyeServerMain.main runs, so the node starts with them.
        System.setProperty("clusterName", CLUSTER);
        System.setProperty("MONITOR_HTTP_PORT", String.valueOf(port));
        System.setProperty("EYE_HTTP_PORT", String.valueOf(port));
        System.setProperty("localip", "127.0.0.1");
        // The text after the connect string is a ZooKeeper path under which the node works.
        System.setProperty("gov.zk.url", zk.getConnectString() + "/kingdee");
        System.setProperty("monitor.user", INIT_USER);
        System.setProperty("monitor.password", INIT_PASSWORD);
        System.setProperty("eye.config.type", "db");
        System.setProperty("java.awt.headless", "true");

        EyeServerMain.main(new String[0]);
        // The login must come first: the dbConfig save goes through call, which sends the session
        // headers only once token is set.
        login(INIT_USER, INIT_PASSWORD);
        saveMonitorDb();
    }

    /**
     * Logs in (captcha + RSA password) and keeps token and csrfToken for the following calls.
     */
    protected static void login(String user, String password) throws Exception {
        HttpResponse<String> rsp = loginCall(user, password, null);
        JSONObject json = JSON.parseObject(rsp.body());
        assertEquals(0, json.getIntValue("code"), json.toJSONString());
        useSession(rsp);
    }

    /** keeps the session (cookie) and CSRF token a login answer gives for the following calls */
    protected static void useSession(HttpResponse<String> rsp) {
        String cookie = rsp.headers().firstValue("Set-Cookie").orElseThrow();
        // The token is the cookie value between the first '=' and the first ';', so "X=abc;
        // Path=/" gives "abc". A missing header throws, and so does a cookie without ';'.
        token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        csrfToken = rsp.headers().firstValue(EyeAuther.CSRF_TOKEN).orElseThrow();
    }

    /**
     * What the login page sends: a captcha (GET verifyCode; its text is read from the session store, where verifyCode
     * put it for this loginId, unless a captcha is given), the password RSA-encrypted with the user's public key.
     */
    protected static HttpResponse<String> loginCall(String user, String password, String captcha) throws Exception {
        // Each verifyCode GET gives a new loginId, and the captcha text is kept under that id.
        String loginId = get("/monitor/eye/verifyCode").getJSONObject("data").getString("loginId");
        if (captcha == null) {
            // This is the cache key verifyCode wrote, read with loginId as the second argument.
            captcha = (String) SessionStore.get().getCache().get("monitor_login_verifyCode" + loginId, loginId);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("username", user);
        // An empty password is sent empty, not encrypted.
        body.put("password", password.isEmpty() ? "" : rsaEncrypt(user, password));
        body.put("loginId", loginId);
        // The captcha goes in a verifyCode cookie, not in the JSON body.
        return call("POST", "/monitor/eye/login", JSON.toJSONString(body), Map.of("Cookie", "verifyCode=" + captcha));
    }

    /** the test JVM's monitor DB: H2 in dbDir */
    protected static void saveMonitorDb() throws Exception {
        // H2's AUTO_SERVER mode lets several processes open the same database file.
        saveMonitorDb(DBType.H2, "jdbc:h2:" + dbDir.resolve("monitor") + ";AUTO_SERVER=TRUE", "sa", "sa");
    }

    /**
     * Saves the monitor DB config through /monitor/eye/config/dbConfig as the UI does (password RSA-encrypted with the
     * "DBConfig" public key), then waits for the tables, the admin role and user and the default config rows.
     */
    protected static void saveMonitorDb(DBType dbType, String url, String user, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("requestType", "save");
        body.put("dbType", dbType.getValue());
        body.put("url", url);
        body.put("user", user);
        body.put("password", rsaEncrypt("DBConfig", password));
        JSONObject rsp = post("/monitor/eye/config/dbConfig", body);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        // This polls up to 100 times at 100 ms, about 10 s. Both the init user and a default
        // config row must be readable before the tests use the monitor DB.
        for (int i = 0; i < 100; i++) {
            if (new UserDao().getUserByName(INIT_USER) != null && ConfigDbHelper.getConfigEntityByKey("monitor.pmm.password") != null) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("the monitor DB was not initialised");
    }

    /** the text encrypted with the public key /monitor/eye/getPublicKey gives for userName, as the UI sends passwords */
    protected static String rsaEncrypt(String userName, String text) throws Exception {
        // A key is fetched for each call and each userName. "DBConfig" has a key of its own.
        String key = get("/monitor/eye/getPublicKey?userName=" + userName).getJSONObject("data").getString("publicKey");
        // With PKCS#1 v1.5 padding the text can be at most the key size minus 11 bytes, so 245
        // bytes for a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    protected static JSONObject get(String path) throws Exception {
        return JSON.parseObject(call("GET", path, null, null).body());
    }

    protected static JSONObject post(String path, Object body) throws Exception {
        return JSON.parseObject(call("POST", path, JSON.toJSONString(body), null).body());
    }

    /** a request (path, or a full URL) with the session headers (when logged in) plus the given headers; body null = no body */
    protected static HttpResponse<String> call(String method, String path, String body, Map<String, String> headers) throws Exception {
        // A path starting with "http" is used as a full URL, which is how the Elasticsearch calls
        // go through here.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : baseUrl + path)).timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Once logged in, token stays set, so every later call sends the session, loginCall
        // included.
        if (token != null) {
            b.header(EyeAuther.AUTH_TOKEN, token);
            b.header(EyeAuther.CSRF_TOKEN, csrfToken);
        }
        if (headers != null) {
            // The given headers are added after the session headers. Builder.header adds a value
            // and does not replace one.
            headers.forEach(b::header);
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** a GET without the session, with Basic auth when user is given (as scrapers and health probes call) */
    protected static HttpResponse<String> anonymous(String path, String user, String password) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** waits (10 s at most) until check holds; failures before count as not yet */
    protected static void await(String what, Callable<Boolean> check) throws Exception {
        // This polls up to 100 times at 100 ms. The last check runs outside the try, so its
        // exception or false result fails with what.
        for (int i = 0; i < 100; i++) {
            try {
                if (check.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        assertTrue(check.call(), what);
    }

    /** the Elasticsearch node (once per JVM), set as the APM storage the metric, invoke and event queries read */
    protected static String startEs() throws Exception {
        String url = EsLauncher.start(0);
        // The port is taken as the text after the last ':' of the URL.
        System.setProperty("apm.storage.es.port", url.substring(url.lastIndexOf(':') + 1));
        return url;
    }

    /** adds the documents to index ("name" for type _doc, or "name/type"), searchable at once; gives their ids */
    protected static List<String> esIndex(String index, String... docs) throws Exception {
        // An index name with '/' is used as it stands. refresh=true makes each document searchable
        // as soon as the POST returns.
        String url = startEs() + "/" + (index.contains("/") ? index : index + "/_doc") + "?refresh=true";
        List<String> ids = new ArrayList<>();
        for (String doc : docs) {
            HttpResponse<String> rsp = call("POST", url, doc, Map.of("Content-Type", "application/json"));
            // Elasticsearch answers 201 Created for a new document.
            assertEquals(201, rsp.statusCode(), rsp.body());
            ids.add(JSON.parseObject(rsp.body()).getString("_id"));
        }
        return ids;
    }

    /** Elasticsearch, Kafka and Logstash (once per JVM), pointed at by the settings; this node's logs go to Kafka; gives the ES URL */
    protected static synchronized String startLogServers() throws Exception {
        // Elasticsearch is started and its URL returned on every call. Kafka, Logstash and the
        // settings happen on the first call only.
        String es = EsLauncher.start(0);
        if (!logServersStarted) {
            String kafka = KafkaLauncher.start(0);
            String logstash = LogstashStandIn.start(kafka, "eye-log", es, CLUSTER + "-log-", 0);
            System.setProperty("monitor.es.url", es);
            System.setProperty("log.config", "{\"appenders\":[\"console\",\"kafka\"],\"kafka\":{\"bootstrap.servers\":\"" + kafka
                    + "\",\"topic\":\"eye-log\"},\"logstash\":{\"url\":\"" + logstash + "\",\"user\":\"ls\",\"password\":\"secret\"}}");
            // The appender is installed after log.config points at Kafka.
            KafkaAppender.install();
            logServersStarted = true;
        }
        return es;
    }
}
