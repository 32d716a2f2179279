// Launcher of the databases the DB monitor watches: a real PostgreSQL (Debian package postgresql) and a real MariaDB (Debian package
// mariadb-server), each a child process of this JVM on a fresh data folder and a free port, shared by the tests and the README's run.
// PostgreSQL: user postgres, MariaDB: user eye (all privileges), both with the password PASSWORD. As root, PostgreSQL runs as the
// system user postgres (setpriv) and MariaDB with --user=root.
package servers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class MonitoredDbLauncher {

    public static final String PASSWORD = "Eye_monitor1";
    public static final String PG_USER = "postgres";
    public static final String MARIADB_USER = "eye";

    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
    private static String pgAddress;
    private static String mariaDbAddress;

    /** starts PostgreSQL once per JVM and returns "127.0.0.1:port" (database postgres) */
    public static synchronized String startPostgres() throws Exception {
        if (pgAddress != null) {
            return pgAddress;
        }
        String bin;
        try (Stream<Path> versions = Files.list(Path.of("/usr/lib/postgresql"))) {
            bin = versions.sorted().reduce((a, b) -> b).orElseThrow() + "/bin/";
        }
        Path dir = Files.createTempDirectory("eye-pg");
        Path pwFile = Files.writeString(dir.resolve("pw"), PASSWORD, StandardCharsets.UTF_8);
        // initdb and postgres refuse to run as root, so as root they run as the system user
        // postgres, which must own the folder and password file.
        if (ROOT) {
            UserPrincipal postgres = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
            Files.setOwner(dir, postgres);
            Files.setOwner(pwFile, postgres);
        }
        run(asPostgres(bin + "initdb", "-D", dir + "/data", "-U", PG_USER, "--pwfile=" + pwFile, "--auth=scram-sha-256"), dir);
        int port = EsLauncher.freePort();
        start(asPostgres(bin + "postgres", "-D", dir + "/data", "-p", String.valueOf(port), "-k", dir.toString(),
                "-c", "listen_addresses=127.0.0.1"), "jdbc:postgresql://127.0.0.1:" + port + "/postgres", PG_USER);
        pgAddress = "127.0.0.1:" + port;
        return pgAddress;
    }

    /** starts MariaDB once per JVM and returns "127.0.0.1:port" */
    public static synchronized String startMariaDb() throws Exception {
        if (mariaDbAddress != null) {
            return mariaDbAddress;
        }
        Path dir = Files.createTempDirectory("eye-mariadb");
        Path init = Files.writeString(dir.resolve("init.sql"), "CREATE USER IF NOT EXISTS '" + MARIADB_USER + "'@'%' IDENTIFIED BY '"
                + PASSWORD + "';\nGRANT ALL PRIVILEGES ON *.* TO '" + MARIADB_USER + "'@'%' WITH GRANT OPTION;\n");
        // --no-defaults keeps any option file on the machine from changing this setup.
        List<String> install = new ArrayList<>(Arrays.asList("mariadb-install-db", "--no-defaults", "--datadir=" + dir + "/data",
                "--auth-root-authentication-method=normal", "--skip-test-db"));
        int port = EsLauncher.freePort();
        List<String> server = new ArrayList<>(Arrays.asList("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + dir + "/data",
                "--port=" + port, "--bind-address=127.0.0.1", "--socket=" + dir + "/mysqld.sock", "--pid-file=" + dir + "/mysqld.pid",
                "--skip-name-resolve", "--init-file=" + init));
        // mariadbd refuses to run as root unless --user=root is given.
        if (ROOT) {
            install.add("--user=root");
            server.add("--user=root");
        }
        run(install, dir);
        start(server, "jdbc:mariadb://127.0.0.1:" + port + "/", MARIADB_USER);
        mariaDbAddress = "127.0.0.1:" + port;
        return mariaDbAddress;
    }

    private static List<String> asPostgres(String... command) {
        List<String> list = new ArrayList<>();
        if (ROOT) {
            list.addAll(Arrays.asList("setpriv", "--reuid=postgres", "--regid=postgres", "--init-groups"));
        }
        list.addAll(Arrays.asList(command));
        return list;
    }

    private static void run(List<String> command, Path dir) throws Exception {
        File log = dir.resolve("setup.log").toFile();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(command.get(0) + " failed: " + Files.readString(log.toPath()));
        }
    }

    private static void start(List<String> command, String url, String user) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try {
                DriverManager.getConnection(url, user, PASSWORD).close();
                return;
            } catch (Exception e) {
                if (i > 300 || !process.isAlive()) {
                    throw new IllegalStateException(String.join(" ", command) + " did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** java servers.MonitoredDbLauncher: starts both, prints their addresses and runs until the JVM is stopped */
    public static void main(String[] args) throws Exception {
        System.out.println("postgresql " + startPostgres() + " user " + PG_USER + " password " + PASSWORD);
        System.out.println("mariadb " + startMariaDb() + " user " + MARIADB_USER + " password " + PASSWORD);
        Thread.currentThread().join();
    }
}
