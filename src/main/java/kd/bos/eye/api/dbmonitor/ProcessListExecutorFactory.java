/*
 * Singleton factory that returns the process-list executor for a database type by casting the
 * shared per-type object that Utils.getExecutor returns.
 */
package kd.bos.eye.api.dbmonitor;

import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;

public class ProcessListExecutorFactory {

    private static final ProcessListExecutorFactory INSTANCE = new ProcessListExecutorFactory();

    public static ProcessListExecutorFactory getInstance() {
        return INSTANCE;
    }

    public ProcessListExecutor create(String dbType) {
        return (ProcessListExecutor) Utils.getExecutor(dbType);
    }
}
