/*
 * Names the rate-limiter scene table and its sixteen columns, and builds column lists from them
 * for the SQL in the service class. getAllFields fixes the column order that insert values are
 * bound against. getUpdateFields keeps that same order minus any excluded names, and update
 * statements bind their values in that order.
 */
package kd.bos.eye.api.limiter.entity;

import java.util.ArrayList;
import java.util.List;

public class LimiterScene {

    public static final String tableName = "T_MONITOR_RATELIMITER_SCENE";

    public final static String id = "fid";
    public final static String sceneName = "fscene_name";
    public final static String sceneCode = "fscene_code";
    public final static String sceneType = "fscene_type";
    public final static String limitType = "flimit_type";
    public final static String range = "frange";
    public final static String tenantIsolation = "ftenant_isolation";
    public final static String concurrency = "fconcurrency";
    public final static String lockTimeout = "flock_timeout";
    public final static String timeoutKillSql = "ftimeout_kill_sql";
    public final static String singleUserLimit1 = "fsingle_user_limit_1";
    public final static String slowTime = "fslow_time";
    public final static String duplicateWindowTime = "fduplicate_window_time";
    public final static String limitEnable = "flimit_enable";
    public final static String created = "fcreated";
    public final static String updated = "fupdated";

    /**
     * The order here is a contract: the insert in the service binds its sixteen values
     * positionally in exactly this sequence, so reordering or adding a column means changing the
     * bound value lists too.
     */
    public static String[] getAllFields() {
        return new String[]{
                id, sceneName, sceneCode, sceneType, limitType, range, tenantIsolation, concurrency, lockTimeout, timeoutKillSql, singleUserLimit1, slowTime, duplicateWindowTime, limitEnable, created, updated
        };
    }

    /**
     * Drops each column whose name exactly equals one of the excluded names and keeps the rest in
     * their original order. Names that match no column are ignored, and with no arguments all
     * sixteen come back. For example, excluding id, sceneCode and created leaves thirteen columns,
     * ending with fupdated.
     */
    public static String[] getUpdateFields(String... excludeFields) {
        // The capacity of 8 is only a starting size, and the list grows past it when more columns
        // survive.
        List<String> updateFields = new ArrayList<>(8);
        for (String _field : getAllFields()) {
            boolean isExField = false;
            for (String exField : excludeFields) {
                if (_field.equals(exField)) {
                    isExField = true;
                    break;
                }
            }
            if (isExField) {
                continue;
            }
            updateFields.add(_field);
        }
        return updateFields.toArray(new String[0]);
    }
}
