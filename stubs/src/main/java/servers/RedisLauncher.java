// Launcher of a real redis-server (Debian package redis-server) as a child process of this JVM, without persistence,
// shared by the tests and the README's run. The Redis consoles list the URLs of redis.serversForCache/redis.serversForSession.
package servers;

import redis.clients.jedis.Jedis;

public class RedisLauncher {
    private static Process process;
    private static String url;

    /** starts redis-server once per JVM on port (0: a free port) and returns "127.0.0.1:port" */
    public static synchronized String start(int port) throws Exception {
        if (url != null) {
            return url;
        }
        int p = port == 0 ? EsLauncher.freePort() : port;
        // redis-server saves snapshots by default; --save "" turns that off, so nothing outlives
        // the process.
        process = new ProcessBuilder("redis-server", "--port", String.valueOf(p), "--bind", "127.0.0.1", "--save", "",
                "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", p)) {
                jedis.ping();
                break;
            } catch (Exception e) {
                if (i > 100 || !process.isAlive()) {
                    throw new IllegalStateException("redis-server did not start on port " + p, e);
                }
                Thread.sleep(100);
            }
        }
        url = "127.0.0.1:" + p;
        return url;
    }
}
