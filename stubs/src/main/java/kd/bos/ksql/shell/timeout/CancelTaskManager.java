// Stand-in for the platform's kd.bos.ksql.shell.timeout.CancelTaskManager: running JDBC statements by thread, cancelled on demand (Statement.cancel()).
package kd.bos.ksql.shell.timeout;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CancelTaskManager {

    private static final CancelTaskManager INSTANCE = new CancelTaskManager();

    private final Map<Long, Set<Statement>> tasks = new ConcurrentHashMap<>();

    public static CancelTaskManager get() {
        return INSTANCE;
    }

    /** registers a statement the current thread is running; killCancelTask cancels and forgets it */
    public void addCancelTask(Statement statement) {
        tasks.computeIfAbsent(Thread.currentThread().getId(), id -> ConcurrentHashMap.newKeySet()).add(statement);
    }

    public void killCancelTask(long threadId, String traceId) {
        Set<Statement> set = tasks.remove(threadId);
        if (set == null) {
            return;
        }
        for (Statement statement : set) {
            try {
                statement.cancel();
            } catch (SQLException e) {
                // already closed
            }
        }
    }
}
