// Stand-in for the platform's kd.bos.government.metadata.db.TableInit: creates the t_monitor_* tables from classpath /bos-monitor/db/monitor-schema.sql (statements made to be re-run safely).
package kd.bos.government.metadata.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableInit {

    private static final Log log = LogFactory.getLog(TableInit.class);

    private static final String SCHEMA = "/bos-monitor/db/monitor-schema.sql";

    /** false when the DB can't be reached or the schema can't be read */
    public static boolean initMonitorTable(DBConfig config) {
        String script;
        try (InputStream in = TableInit.class.getResourceAsStream(SCHEMA)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            log.error("TableInit can't read " + SCHEMA, e);
            return false;
        }
        try (Connection c = DBHelper.getDBConnection(config); Statement st = c.createStatement()) {
            for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    try {
                        st.execute(sql);
                    } catch (SQLException e) {
                        log.warn("TableInit statement failed: " + sql.trim(), e);
                    }
                }
            }
            return true;
        } catch (SQLException e) {
            log.error("TableInit can't reach the monitor DB", e);
            return false;
        }
    }
}
