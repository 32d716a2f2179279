/*
 * Limiter scene data access, inheriting everything from AlarmBaseDbHelper without additions.
 */
package kd.bos.eye.api.limiter.dao;

import kd.bos.eye.api.alarm.db.AlarmBaseDbHelper;

public class LimiterSceneDao extends AlarmBaseDbHelper {
}
