/*
 * Singleton factory that returns the session killer for a database type by casting the shared
 * per-type object from Utils.getExecutor.
 */
package kd.bos.eye.api.dbmonitor;

import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;

public class SqlKillerFactory {

    private static final SqlKillerFactory INSTANCE = new SqlKillerFactory();

    public static SqlKillerFactory getInstance() {
        return INSTANCE;
    }

    public SqlKiller create(String dbType) {
        return (SqlKiller) Utils.getExecutor(dbType);
    }
}
