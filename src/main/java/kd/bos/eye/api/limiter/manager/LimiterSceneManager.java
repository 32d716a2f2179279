/*
 * Keeps the in-memory limiter scene map of ConcurrentSceneManager in step with config changes.
 * registerEyeConfigService binds a config service to the limitConfig path with a loader and a
 * change listener. The loader answers the two reload requests by rebuilding the whole map. The
 * listener applies single add, update and delete events directly to the shared scenes map. Each
 * event is handled inside its own try block, so a malformed payload is logged as a warning and
 * leaves the map as it was.
 */
package kd.bos.eye.api.limiter.manager;

import java.util.Iterator;
import java.util.Map;

import kd.bos.eye.api.limiter.entity.LimiterSceneInfo;
import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.limiter.impl.NodeConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.util.JSONUtils;

public class LimiterSceneManager {

    private static final Log log = LogFactory.getLog(LimiterSceneManager.class);

    /**
     * A single listener instance is shared by the service, and it holds no state of its own.
     */
    private static final LimiterSceneChangeListener LISTENER = new LimiterSceneChangeListener();

    /**
     * Remains null until registerEyeConfigService runs, so getEyeConfigService returns null before
     * registration.
     */
    private static EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        // The loader handles both "initDataFromDB" and "schedulePullDataFromDB" by rebuilding all
        // scenes through ConcurrentSceneManager.init. Every branch returns null, including
        // unrecognised values, which are otherwise ignored.
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService("/runtime/monitor/config/limitConfig", (value) -> {
            if ("initDataFromDB".equals(value)) {
                ConcurrentSceneManager.init();
                return null;
            } else if ("schedulePullDataFromDB".equals(value)) {
                // 定时拉取
                ConcurrentSceneManager.init();
                return null;
            }
            // 其他情况
            return null;
        }, LISTENER);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    private static final class LimiterSceneChangeListener implements EyeConfigChangeListener {
        @Override
        public void configUpdate(String key, String value) {
            // "add" expects the value to be a LimiterSceneInfo JSON. A missing id, sceneType,
            // limitType, range or created, or any null flag string, throws inside the try block,
            // so nothing is put into the map and only a warning is logged.
            if ("add".equals(key)) {
                try {
                    LimiterSceneInfo addLimiter = JSONUtils.cast(value, LimiterSceneInfo.class);
                    ConcurrentScene concurrentScene = new ConcurrentScene();
                    concurrentScene.setFid(Long.parseLong(addLimiter.getId()));
                    concurrentScene.setSceneName(addLimiter.getSceneName());
                    concurrentScene.setSceneCode(addLimiter.getSceneCode());
                    concurrentScene.setSceneType(Integer.parseInt(addLimiter.getSceneType()));
                    concurrentScene.setLimitType(Integer.parseInt(addLimiter.getLimitType()));
                    concurrentScene.setRange(Integer.parseInt(addLimiter.getRange()));
                    concurrentScene.setTenantIsolation(addLimiter.getTenantIsolation().equals("1"));
                    concurrentScene.setConcurrency(addLimiter.getConcurrency());
                    concurrentScene.setLockTimeout(addLimiter.getLockTimeout());
                    concurrentScene.setTimeoutKillSQL(addLimiter.getTimeoutKillSql().equals("1"));
                    // Inverted on purpose relative to the other flags: "0" becomes true, and any
                    // other value, such as "1", becomes false.
                    concurrentScene.setSingleUserLimit1(addLimiter.getSingleUserLimit1().equals("0"));
                    concurrentScene.setSlowThreshold(addLimiter.getSlowTime());
                    concurrentScene.setDuplicateWindowTime(addLimiter.getDuplicateWindowTime());
                    concurrentScene.setLimitEnable(addLimiter.getLimitEnable().equals("1"));
                    // The pattern matches the one the service uses when it stamps created and
                    // updated. Text in another shape fails here, and the whole add is dropped.
                    concurrentScene.setCreated(DateUtils.parseDateTime(addLimiter.getCreated(), "yyyy-MM-dd HH:mm:ss"));
                    concurrentScene.setUpdated(addLimiter.getUpdated() == null ? null : DateUtils.parseDateTime(addLimiter.getUpdated(), "yyyy-MM-dd HH:mm:ss"));
                    // Keyed by sceneCode, so an add whose code already exists silently replaces
                    // the earlier scene.
                    ConcurrentSceneManager.scenes.put(addLimiter.getSceneCode(), concurrentScene);
                    log.info("ConcurrentSceneManager add success, sceneCode = " + addLimiter.getSceneCode());
                } catch (Exception e) {
                    log.warn("ConcurrentSceneManager add error", e);
                }
            } else if ("update".equals(key)) {
                // "update" builds a completely new ConcurrentScene from the payload rather than
                // patching the old one. Every field, therefore, must be present, just as for add.
                try {
                    LimiterSceneInfo updateLimiter = JSONUtils.cast(value, LimiterSceneInfo.class);
                    ConcurrentScene concurrentScene = new ConcurrentScene();
                    concurrentScene.setFid(Long.parseLong(updateLimiter.getId()));
                    concurrentScene.setSceneName(updateLimiter.getSceneName());
                    concurrentScene.setSceneCode(updateLimiter.getSceneCode());
                    concurrentScene.setSceneType(Integer.parseInt(updateLimiter.getSceneType()));
                    concurrentScene.setLimitType(Integer.parseInt(updateLimiter.getLimitType()));
                    concurrentScene.setRange(Integer.parseInt(updateLimiter.getRange()));
                    concurrentScene.setTenantIsolation(updateLimiter.getTenantIsolation().equals("1"));
                    concurrentScene.setConcurrency(updateLimiter.getConcurrency());
                    concurrentScene.setLockTimeout(updateLimiter.getLockTimeout());
                    concurrentScene.setTimeoutKillSQL(updateLimiter.getTimeoutKillSql().equals("1"));
                    concurrentScene.setSingleUserLimit1(updateLimiter.getSingleUserLimit1().equals("0"));
                    concurrentScene.setSlowThreshold(updateLimiter.getSlowTime());
                    concurrentScene.setDuplicateWindowTime(updateLimiter.getDuplicateWindowTime());
                    concurrentScene.setLimitEnable(updateLimiter.getLimitEnable().equals("1"));
                    concurrentScene.setCreated(DateUtils.parseDateTime(updateLimiter.getCreated(), "yyyy-MM-dd HH:mm:ss"));
                    concurrentScene.setUpdated(updateLimiter.getUpdated() == null ? null : DateUtils.parseDateTime(updateLimiter.getUpdated(), "yyyy-MM-dd HH:mm:ss"));
                    // The new scene is put into the map before the node cache is refreshed. As a
                    // result, the map already holds the new values even if updateCache throws, and
                    // that failure is then only logged.
                    ConcurrentSceneManager.scenes.put(updateLimiter.getSceneCode(), concurrentScene);
                    // 方案热更新 { 锁超时时间 }
                    // 单机 && 可重入锁
                    if (updateLimiter.getLimitType().equals("0") && updateLimiter.getRange().equals("2")) {
                        // 本地缓存 - 实时更新
                        NodeConcurrencyLimiter.updateCache(updateLimiter.getSceneCode(), updateLimiter.getLockTimeout());
                    }
                    log.info("ConcurrentSceneManager update success, sceneCode = " + updateLimiter.getSceneCode());
                } catch (Exception e) {
                    log.warn("ConcurrentSceneManager update error", e);
                }
            } else if ("delete".equals(key)) {
                // For "delete" the value is the scene id as decimal text. Text that is not a
                // number is caught and logged.
                try {
                    Long id = Long.parseLong(value);
                    Iterator<Map.Entry<String, ConcurrentScene>> iterator = ConcurrentSceneManager.scenes.entrySet().iterator();
                    // Removes only the first scene whose fid matches and then returns. If no scene
                    // matches, the loop ends and the map is left unchanged.
                    while (iterator.hasNext()) {
                        Map.Entry<String, ConcurrentScene> entry = iterator.next();
                        ConcurrentScene scene = entry.getValue();
                        if (id.equals(scene.getFid())) {
                            log.info("ConcurrentSceneManager delete success, sceneCode = " + scene.getSceneCode());
                            // Removing through the iterator, rather than calling the map's remove,
                            // keeps the ongoing iteration valid.
                            iterator.remove();
                            return;
                        }
                    }
                } catch (Exception e) {
                    log.warn("ConcurrentSceneManager delete error", e);
                }
            }
        }
    }
}
