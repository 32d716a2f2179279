// Launcher of a real Zipkin server (io.zipkin.java:zipkin-server:2.9.4:exec from Maven Central, the last line that
// serves the v1 read API the trace pages use; in-memory storage) as a child process of this JVM, shared by the tests
// and the README's run. The jar is taken from the local Maven repository (fetched with mvn dependency:get if absent).
package servers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class ZipkinLauncher {
    private static final String ARTIFACT = "io.zipkin.java:zipkin-server:2.9.4:jar:exec";
    private static Process process;
    private static String url;

    /** starts Zipkin once per JVM on port (0: a free port) and returns its URL, e.g. http://127.0.0.1:9411 */
    public static synchronized String start(int port) throws Exception {
        if (url != null) {
            return url;
        }
        File jar = new File(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"),
                "io/zipkin/java/zipkin-server/2.9.4/zipkin-server-2.9.4-exec.jar");
        if (!jar.isFile()) {
            new ProcessBuilder("mvn", "-q", "dependency:get", "-Dartifact=" + ARTIFACT, "-Dtransitive=false")
                    .inheritIO().start().waitFor();
        }
        int p = port == 0 ? EsLauncher.freePort() : port;
        // Spring 5.0 (Zipkin 2.9) needs java.lang opened on Java 17
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx256m",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-jar", jar.getPath(),
                "--server.address=127.0.0.1", "--server.port=" + p, "--logging.level.root=WARN")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String u = "http://127.0.0.1:" + p;
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u + "/health").openConnection();
                if (c.getResponseCode() == 200) {
                    break;
                }
            } catch (Exception e) {
                if (i > 1200 || !process.isAlive()) {
                    throw new IllegalStateException("zipkin did not start on port " + p, e);
                }
            }
            Thread.sleep(100);
        }
        url = u;
        return url;
    }

    /** java servers.ZipkinLauncher [port]: runs Zipkin (default port 9411) until this JVM ends */
    public static void main(String[] args) throws Exception {
        System.out.println("zipkin " + start(args.length > 0 ? Integer.parseInt(args[0]) : 9411));
        Thread.currentThread().join();
    }
}
