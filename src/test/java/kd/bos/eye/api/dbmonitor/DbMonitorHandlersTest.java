/*
 * Tests the DB monitor routes against a real PostgreSQL and a real MariaDB started for this class.
 * Both databases are declared as cluster databases through db.*.url properties and are then
 * registered with the DB manager route. The tests list and test the registered databases, and
 * refuse an address outside the cluster. For each database they start a 60-second sleep on its own
 * connection, find it in the process list, explain it and kill it. The kill must end the sleeping
 * statement within ten seconds.
 */
package kd.bos.eye.api.dbmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import servers.MonitoredDbLauncher;

/**
 * The DB monitor over a real PostgreSQL and a real MariaDB, both DB instances of this cluster (settings db.*.url).
 */
public class DbMonitorHandlersTest extends EyeTestBase {

    /**
     * Host:port addresses of the two launched databases. The tests use them as monitor addresses
     * and in JDBC URLs.
     */
    private static String pg;
    private static String mariaDb;

    @BeforeAll
    static void startDatabases() throws Exception {
        pg = MonitoredDbLauncher.startPostgres();
        mariaDb = MonitoredDbLauncher.startMariaDb();
        // These properties make both addresses count as databases of this cluster. They must be
        // set before the edits below, or the edits would be refused as unCluster.
        System.setProperty("db.pgmonitor.url", "jdbc:postgresql://" + pg + "/postgres");
        System.setProperty("db.mariadbmonitor.url", "jdbc:mariadb://" + mariaDb + "/mysql");
        assertEquals("success", manage("edit", "PostgreSQL", pg, MonitoredDbLauncher.PG_USER, MonitoredDbLauncher.PASSWORD).getString("code"));
        assertEquals("success", manage("edit", "MySQL", mariaDb, MonitoredDbLauncher.MARIADB_USER, MonitoredDbLauncher.PASSWORD).getString("code"));
    }

    /**
     * Sends one DB manager operation and returns its data object, which carries its own code and
     * msg.
     */
    private static JSONObject manage(String operation, String type, String address, String account, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("operation", operation);
        body.put("type", type);
        body.put("address", address);
        body.put("account", account);
        // The password is sent RSA-encrypted under the DBConfig key as psd. A null password leaves
        // psd out, as the query operation does.
        if (password != null) {
            body.put("psd", rsaEncrypt("DBConfig", password));
        }
        return post("/monitor/eye/dbmonitor/dbmanager", body).getJSONObject("data");
    }

    @Test
    void monitoredDatabasesAreListedAndTested() throws Exception {
        // query needs no type, address or account.
        JSONObject data = manage("query", null, null, null, null);
        JSONArray dbs = data.getJSONArray("dbList");
        // Both registered databases are listed. Each has passed its connection test, and none
        // returns its password.
        assertEquals(2, dbs.size(), data.toJSONString());
        for (int i = 0; i < dbs.size(); i++) {
            assertEquals("OK", dbs.getJSONObject(i).getString("des"), data.toJSONString());
            assertEquals("", dbs.getJSONObject(i).getString("psd"));
        }
        // SQL snapshots are offered for PostgreSQL and MySQL, in that order.
        assertEquals("[\"PostgreSQL\",\"MySQL\"]", data.getJSONArray("sqlSnapshotSupportDB").toJSONString());
        // A wrong password makes the snapshot test fail with the database's access-denied message.
        JSONObject test = manage("testSqlSnapshot", "MySQL", mariaDb, MonitoredDbLauncher.MARIADB_USER, "wrong");
        assertEquals("failure", test.getString("code"));
        assertEquals("Access denied", test.getString("msg"));
        // An address that is in no db.*.url setting is refused with the message unCluster.
        assertEquals("unCluster", manage("edit", "MySQL", "127.0.0.1:1", "eye", "x").getString("msg"));
    }

    @Test
    void longRunningSqlIsListedExplainedAndKilled() throws Exception {
        // Each row holds the monitor type, the JDBC URL, the user, the SQL that sleeps for 60
        // seconds, and the monitor address.
        for (String[] db : new String[][]{{"PostgreSQL", "jdbc:postgresql://" + pg + "/postgres", MonitoredDbLauncher.PG_USER, "select pg_sleep(60)", pg},
                {"MySQL", "jdbc:mariadb://" + mariaDb + "/mysql", MonitoredDbLauncher.MARIADB_USER, "select sleep(60)", mariaDb}}) {
            // The sleep runs on a background thread. Its statement only ends early when killed,
            // and the exception then thrown is ignored.
            CompletableFuture<Void> sleeping = CompletableFuture.runAsync(() -> {
                try (Connection c = DriverManager.getConnection(db[1], db[2], MonitoredDbLauncher.PASSWORD)) {
                    c.createStatement().execute(db[3]);
                } catch (Exception e) {
                    // killed
                }
            });
            JSONObject row = null;
            // Polls the process list every 100 ms, at most 100 times (about 10 seconds), until the
            // sleeping statement shows up.
            for (int i = 0; i < 100 && row == null; i++) {
                Thread.sleep(100);
                // The db parameter names one database as type@address.
                JSONArray rows = get("/monitor/eye/dbmonitor/processListQuery?limit=10&time=0&db=" + db[0] + "@" + db[4]).getJSONArray("data");
                for (int j = 0; j < rows.size(); j++) {
                    if (rows.getJSONObject(j).getJSONObject("sql").getString("value").contains("sleep(60)")) {
                        row = rows.getJSONObject(j);
                    }
                }
            }
            assertTrue(row != null, db[0] + ": the sleeping SQL is not in the process list");
            // The row reports the address the statement was found on.
            assertEquals(db[4], row.getJSONObject("address").getString("value"));

            // The explain runs in the schema the process list reported for the statement.
            JSONObject explain = post("/monitor/eye/dbmonitor/explainSQL", Map.of("sql", db[3], "dbType", db[0], "address", db[4],
                    "schema", row.getJSONObject("db").getString("value")));
            assertEquals("success", explain.getString("msg"), explain.toJSONString());
            assertFalse(explain.getJSONArray("data").isEmpty(), explain.toJSONString());

            // serial is left empty, and the id is the process id from the list.
            String kill = JSON.toJSONString(Map.of("id", row.getJSONObject("id").getString("value"), "serial", "", "dbType", db[0], "address", db[4]));
            // The kill body is sent as a raw JSON string through call, and its answer is parsed
            // here.
            JSONObject killed = JSON.parseObject(call("POST", "/monitor/eye/dbmonitor/killSQL", kill, null).body());
            assertEquals("success", killed.getString("msg"), killed.toJSONString());
            // Fails with a timeout unless the killed statement has ended within 10 seconds.
            sleeping.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void processListWithoutDatabasesIsRefused() {
        // the handler throws; the monitor host drops the exchange without an answer
        assertThrows(IOException.class, () -> call("GET", "/monitor/eye/dbmonitor/processListQuery?limit=10&time=0", null, null));
    }
}
