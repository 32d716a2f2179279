/*
 * Singleton factory that returns the explain executor for a database type by casting the shared
 * per-type object from Utils.getExecutor.
 */
package kd.bos.eye.api.dbmonitor;

import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;

public class ExplainExecutorFactory {

    private static final ExplainExecutorFactory INSTANCE = new ExplainExecutorFactory();

    public static ExplainExecutorFactory getInstance() {
        return INSTANCE;
    }

    public SqlExplainExecutor create(String dbType) {
        // Types other than PostgreSQL or MySQL, matched case-insensitively, end in KDException.
        return (SqlExplainExecutor) Utils.getExecutor(dbType);
    }
}
