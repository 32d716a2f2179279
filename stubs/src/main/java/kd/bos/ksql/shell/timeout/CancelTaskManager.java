// Stand-in for the platform's kd.bos.ksql.shell.timeout.CancelTaskManager: the JDBC statements each thread is running (kd.bos.db.DB
// registers its own), cancelled on demand (Statement.cancel()).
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

    /** the current thread's statement has finished */
    public void removeCancelTask(Statement statement) {
        tasks.computeIfPresent(Thread.currentThread().getId(), (id, set) -> {
            set.remove(statement);
            return set.isEmpty() ? null : set;
        });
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
