// Stand-in for the platform's kd.bos.limiter.scene.ConcurrentSceneManager: this node's concurrency-limit scenes by scene
// code, loaded from the monitor DB table T_MONITOR_RATELIMITER_SCENE.
package kd.bos.limiter.scene;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConcurrentSceneManager {

    private static final Log log = LogFactory.getLog(ConcurrentSceneManager.class);

    public static Map<String, ConcurrentScene> scenes = new ConcurrentHashMap<>();

    public static synchronized void init() {
        try {
            DBRequest request = new DBRequest();
            request.setQueryRequest(new DBRequest.QueryRequest("select fid,fscene_name,fscene_code,fscene_type,flimit_type,frange,"
                    + "ftenant_isolation,fconcurrency,flock_timeout,ftimeout_kill_sql,fsingle_user_limit_1,fslow_time,"
                    + "fduplicate_window_time,flimit_enable,fcreated,fupdated from T_MONITOR_RATELIMITER_SCENE", null));
            List<Result> rows = MetadataFactory.getStatement().executeQuery(request);
            Map<String, ConcurrentScene> loaded = new ConcurrentHashMap<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Result row : rows) {
                ConcurrentScene scene = new ConcurrentScene();
                scene.setFid(Long.parseLong(row.getString("fid")));
                scene.setSceneName(row.getString("fscene_name"));
                scene.setSceneCode(row.getString("fscene_code"));
                scene.setSceneType(Integer.parseInt(row.getString("fscene_type")));
                scene.setLimitType(Integer.parseInt(row.getString("flimit_type")));
                scene.setRange(Integer.parseInt(row.getString("frange")));
                scene.setTenantIsolation("1".equals(row.getString("ftenant_isolation")));
                scene.setConcurrency(Long.parseLong(row.getString("fconcurrency")));
                scene.setLockTimeout(Long.parseLong(row.getString("flock_timeout")));
                scene.setTimeoutKillSQL("1".equals(row.getString("ftimeout_kill_sql")));
                scene.setSingleUserLimit1("0".equals(row.getString("fsingle_user_limit_1")));
                scene.setSlowThreshold(Long.parseLong(row.getString("fslow_time")));
                scene.setDuplicateWindowTime(Long.parseLong(row.getString("fduplicate_window_time")));
                scene.setLimitEnable("1".equals(row.getString("flimit_enable")));
                String created = row.getString("fcreated");
                String updated = row.getString("fupdated");
                scene.setCreated(created == null ? null : format.parse(created));
                scene.setUpdated(updated == null ? null : format.parse(updated));
                loaded.put(scene.getSceneCode(), scene);
            }
            scenes.keySet().retainAll(loaded.keySet());
            scenes.putAll(loaded);
        } catch (Exception e) {
            log.warn("ConcurrentSceneManager init error", e);
        }
    }
}
