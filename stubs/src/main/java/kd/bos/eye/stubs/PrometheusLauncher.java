// Launcher of a real Prometheus server (Debian package `prometheus`, binary on the PATH or -Dprometheus.bin) that scrapes
// bos-eye's own /monitor/eye/prometheusmetrics with Basic auth; used by the tests and the README's run.
package kd.bos.eye.stubs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class PrometheusLauncher implements AutoCloseable {

    private final Process process;
    private final Path dir;
    private final String url;

    /**
     * @param target   host:port of the eye's monitor server
     * @param user     Basic auth account
     * @param secret   Basic auth secret, as the eye expects it (encrypted form, see kd.bos.encrypt.Encrypters)
     * @param port     Prometheus listen port on 127.0.0.1
     * @param interval scrape interval, e.g. "1s"
     */
    public PrometheusLauncher(String target, String user, String secret, int port, String interval) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("prometheus");
        Path config = dir.resolve("prometheus.yml");
        Files.write(config, ("global:\n"
                + "  scrape_interval: " + interval + "\n"
                + "scrape_configs:\n"
                + "  - job_name: bos-eye\n"
                + "    metrics_path: /monitor/eye/prometheusmetrics\n"
                + "    basic_auth:\n"
                + "      username: '" + user + "'\n"
                + "      password: '" + secret + "'\n"
                + "    static_configs:\n"
                + "      - targets: ['" + target + "']\n").getBytes(StandardCharsets.UTF_8));
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder(System.getProperty("prometheus.bin", "prometheus"),
                "--config.file=" + config, "--storage.tsdb.path=" + dir.resolve("data"),
                "--web.listen-address=127.0.0.1:" + port)
                .redirectErrorStream(true).redirectOutput(dir.resolve("prometheus.log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            if (!process.isAlive()) {
                throw new IOException("prometheus exited: " + new String(Files.readAllBytes(dir.resolve("prometheus.log")), StandardCharsets.UTF_8));
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url + "/-/ready").openConnection();
                if (conn.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        close();
        throw new IOException("prometheus not ready at " + url);
    }

    /** value for -Dmonitor.prometheus.url */
    public String getUrl() {
        return url;
    }

    @Override
    public void close() throws IOException {
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** args: eyeHost:port user secret [port=9090] [interval=15s]; runs until stopped */
    public static void main(String[] args) throws Exception {
        PrometheusLauncher launcher = new PrometheusLauncher(args[0], args[1], args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 9090, args.length > 4 ? args[4] : "15s");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                launcher.close();
            } catch (IOException ignored) {
                // temp dir left behind
            }
        }));
        System.out.println("prometheus at " + launcher.getUrl());
        launcher.process.waitFor();
    }
}
