/*
 * Manages the alarm configuration: it reads it from the database, publishes it through an
 * EyeConfigService and accepts edits to it. registerEyeConfigService must run before any update
 * method, because those methods call saveConfig on the static service it stores. The supplier it
 * registers returns all four alarm keys on the init scene and only the alarm list on each
 * scheduled pull. Edits made through the unified config go to AlarmConfigHook.beforeSave, which
 * validates them, writes the database and republishes the stored value. Published and saved
 * changes are then fanned out to every AlarmConfigListener from AlarmConfigUtils.
 */
package kd.bos.eye.api.alarm;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmConfigListener;
import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.AlarmListParse;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

/**
 * 监控告警配置管理类
 */
public class AlarmConfigManager {

    private static final String TRUE_STR = "true";
    private static final String FALSE_STR = "false";
    private static final String USER_STR = "user";
    private static final Log log = LogFactory.getLog(AlarmConfigManager.class);
    private static final String[] ALARM_CONFIG_KEYS = new String[]{"ha.mc.config.init", "ha.monitor.config.enable", "ha.monitor.config.interval", "ha.monitor.config.alarmList"};
    /**
     * One shared instance; each pushed change is forwarded to every listener in
     * AlarmConfigUtils.getListenerList.
     */
    private final static AlarmConfigChangeListener LISTENER = new AlarmConfigChangeListener();
    /**
     * Stays null until registerEyeConfigService runs, and every protected update method
     * dereferences it through getEyeConfigService.
     */
    private static EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        // The lambda is keyed on a scene string, and any scene other than the two handled here
        // makes it return null.
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService(AlarmConfigUtils.getPath(),
                (scene) -> {
                    // 根据scene区分初始化与定时拉取两种场景
                    if ("initDataFromDB".equals(scene)) {
                        // One hook instance serves all three scalar keys; the alarm list gets no
                        // hook here.
                        final AlarmConfigHook alarmConfigHook = new AlarmConfigHook();
                        //将事件hook注册到这里
                        UnifiedConfigManager.registHookService(ConfigModule.ALARM_CONFIG.getNumber(), "ha.monitor.config.enable", alarmConfigHook);
                        UnifiedConfigManager.registHookService(ConfigModule.ALARM_CONFIG.getNumber(), "ha.monitor.config.interval", alarmConfigHook);
                        UnifiedConfigManager.registHookService(ConfigModule.ALARM_CONFIG.getNumber(), "ha.mc.config.init", alarmConfigHook);
                        return getAlarmConfigMap();
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        // A scheduled pull refreshes only the alarm list, and an IOException
                        // leaves this map empty instead of failing the pull.
                        Map<String,String> map = new HashMap<>(1);
                        try {
                            map.put("ha.monitor.config.alarmList", getChangedValue("ha.monitor.config.alarmList"));
                        } catch (IOException e) {
                            log.warn("AlarmConfigManager schedule getAlarmList exception:",e);
                        }
                        return map;
                    }
                    return null;
                }, LISTENER);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    private static Map<String,String> getAlarmConfigMap(){
        Map<String,String> map = new HashMap<>(4);
        // The try wraps the whole loop, so the first failure stops the remaining reads: if the
        // interval lookup throws, the map keeps only the init and enable entries.
        try{
            for(String changeConfigKey : ALARM_CONFIG_KEYS){
                map.put(changeConfigKey, getChangedValue(changeConfigKey));
            }
        }catch(Exception e){
            log.warn("AlarmConfigManager getAllAlarmConfigMap exception:",e);
        }
        return map;
    }

    /**
     * The three scalar keys are read straight from the config table, while the alarm list is
     * rebuilt from the alarm rows and serialized to JSON. Any other key throws KDException, and a
     * null result becomes an empty string.
     */
    public static String getChangedValue(String changeConfigKey)throws IOException{
        String value = null;
        if("ha.monitor.config.enable".equals(changeConfigKey) || "ha.monitor.config.interval".equals(changeConfigKey) || "ha.mc.config.init".equals(changeConfigKey)){
            value = ConfigDbHelper.getValueByKeyFromDB(changeConfigKey);
        }else if("ha.monitor.config.alarmList".equals(changeConfigKey)){
            List<AlarmInfo> alarmInfos = AlarmConfigDbHelper.getAlarmInfos();
            // With no alarm rows, value stays null and is returned as an empty string.
            if (alarmInfos != null && !alarmInfos.isEmpty()) {
                for (AlarmInfo alarmInfo : alarmInfos) {
                    // Each alarm gets the record action and the logger action appended before it
                    // is serialized, so the published JSON carries them even though the rows it
                    // comes from do not.
                    alarmInfo.addActionInfo(new ActionInfo("MonitorRecord","告警记录"));
                    alarmInfo.addActionInfo(new ActionInfo(SupportAction.LOGGER.getType(),SupportAction.LOGGER.getName()));
                }
                value = AlarmListParse.parseAlarmInfosToJson(alarmInfos);
            }
        }else{
            throw new KDException(BosErrorCode.bOS,new Object[]{"unsupported changeConfigKey:" + changeConfigKey});
        }
        if(value == null){
            value = "";
        }
        return value;
    }

    /**
     * Only a blank value is rejected here; the 15–180 range check lives in the hook. Parsing and
     * reformatting normalizes the stored text, so " 30 " is saved as "30", and a non-numeric value
     * throws NumberFormatException.
     */
    protected static void updateInterval(String interval)throws IOException{
        if(StringUtils.isEmpty(interval)){
            throw new KDException(BosErrorCode.bOS,new Object[]{"the param interval can not be null!"});
        }
        int value = Integer.parseInt(interval.trim());
        boolean flag = AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.interval", String.valueOf(value));
        // The value is republished only when the database write reports success, and it is read
        // back through AlarmConfigUtils rather than using the local string.
        if(flag){
            String changedValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.interval");
            getEyeConfigService().saveConfig("ha.monitor.config.interval",changedValue);
        }
    }

    protected static void disEnableHaWatch()throws IOException{
        String enable = ConfigDbHelper.getValueByKey("ha.monitor.config.enable");
        // The flag is written only when the stored value is exactly "true"; null or any other text
        // is left unchanged.
        if(TRUE_STR.equals(enable)){
            boolean flag = AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.enable", FALSE_STR);
            if(flag){
                String changedValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.enable");
                getEyeConfigService().saveConfig("ha.monitor.config.enable",changedValue);
            }
        }
    }

    /**
     * Works in two phases: a one-time import guarded by ha.mc.config.init, then setting the enable
     * flag if it is not already "true".
     */
    protected static void enableHaWatch()throws IOException{
        String hasInit = ConfigDbHelper.getValueByKey("ha.mc.config.init");
        if(!TRUE_STR.equals(hasInit)){
            // The import runs before the init flag is set, so if it throws, the flag stays unset
            // and the next enable attempts the import again.
            initSaveMCConfig();
            boolean flag = AlarmConfigDbHelper.saveKeyValue("ha.mc.config.init",TRUE_STR);
            if(flag){
                //mc_config_init改为true
                String initValue = AlarmConfigUtils.getChangedValue("ha.mc.config.init");
                getEyeConfigService().saveConfig("ha.mc.config.init",initValue);
                //InitAlarmList
                String alarmListValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.alarmList");
                // The alarm list is republished after the import so that subscribers see the
                // imported alarms.
                getEyeConfigService().saveConfig("ha.monitor.config.alarmList",alarmListValue);
            }
        }
        String enable = ConfigDbHelper.getValueByKey("ha.monitor.config.enable");
        if(!TRUE_STR.equals(enable)){
            boolean flag = AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.enable", TRUE_STR);
            if(flag){
                String changedValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.enable");
                getEyeConfigService().saveConfig("ha.monitor.config.enable",changedValue);
            }
        }
    }

    /**
     * ha.watch.monitor is parsed as properties text; for example "enable=true" plus "interval=30"
     * stores interval "30", and a missing interval stores "15". Nothing happens when the property
     * is absent or enable is not true.
     */
    private static void initSaveMCConfig() {
        try {
            String config = System.getProperty("ha.watch.monitor");
            if(config == null){
                return;
            }
            Properties props = new Properties();
            props.load(new StringReader(config));
            boolean enabled = Boolean.parseBoolean(props.getProperty("enable", "false"));
            if (enabled) {
                boolean flag = AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.interval", props.getProperty("interval", "15"));
                if(flag){
                    String changedValue = AlarmConfigUtils.getChangedValue("ha.monitor.config.interval");
                    getEyeConfigService().saveConfig("ha.monitor.config.interval",changedValue);
                }
                // Alarms from ha.watch.alarmlist are imported only when the monitor property is
                // enabled.
                String alarmlistjson = System.getProperty("ha.watch.alarmlist");
                if (StringUtils.isNotEmpty(alarmlistjson)) {
                    List<AlarmInfo> alarmInfos = AlarmListParse.parseJsonToAlarmInfos(alarmlistjson);
                    for (AlarmInfo alarmInfo : alarmInfos) {
                        alarmInfo.setUpdateUser("");
                        alarmInfo.setUpdateTime(LocalDateTime.now());
                        // 真正执行保存数据入库的动作
                        AlarmConfigDbHelper.saveAlarm(alarmInfo);
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex);
            // Every failure is rethrown as KDException, which propagates through enableHaWatch to
            // beforeSave.
            throw new KDException(BosErrorCode.bOS,"init mc config error:" + ex.getMessage(),ex);
        }
    }

    private final static class AlarmConfigChangeListener implements EyeConfigChangeListener {

        @Override
        public void configUpdate(String key,String value) {
            for (AlarmConfigListener alarmConfigListener : AlarmConfigUtils.getListenerList()) {
                alarmConfigListener.configChanged(key,value);
            }
        }
    }

    private static class AlarmConfigHook implements UnifiedConfigHookService {

        @Override
        public String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
            //根据前端传值，解析配置
            String value = configParam.getValue();
            if (key.equals("ha.monitor.config.enable")) {
                // The comparison is case-sensitive, so "TRUE" is rejected with the message below.
                if(value.equals(TRUE_STR) || value.equals(FALSE_STR)){
                    if(Boolean.parseBoolean(value)){
                        //启用开关
                        enableHaWatch();
                    }else{
                        //关闭开关
                        disEnableHaWatch();
                    }
                }else{
                    return LangRes.get("AlarmConfigHook_0", "告警开关只能填true或者false", new Object[0]);
                }
            } else if(key.equals("ha.monitor.config.interval")){
                try{
                    // The range is inclusive: "15" and "180" are saved, "10" and "200" are
                    // rejected, and "abc" falls to the NumberFormatException message.
                    int interval = Integer.parseInt(value.trim());
                    if(interval < 15){
                        return LangRes.get("AlarmConfigHook_1", "告警刷新频率（单位秒）最小支持15秒", new Object[0]);
                    }else if(interval > 180){
                        return LangRes.get("AlarmConfigHook_2", "告警刷新频率（单位秒）最大支持3分钟", new Object[0]);
                    }else{
                        updateInterval(value);
                        return null;
                    }
                }catch(NumberFormatException ex){
                    return LangRes.get("AlarmConfigHook_3", "告警刷新频率（单位秒）仅支持15秒至180秒", new Object[0]);
                }
            } else if(key.equals("ha.mc.config.init")){
                // The init flag is always rejected, because only enableHaWatch may set it.
                return LangRes.get("AlarmConfigHook_4", "告警旧配置初始化禁止修改", new Object[0]);
            }
            // Any other key is accepted without side effects.
            return null;
        }

        @Override
        public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
            // Listeners receive the raw submitted value, not the one re-read from the database.
            for (AlarmConfigListener alarmConfigListener : AlarmConfigUtils.getListenerList()) {
                alarmConfigListener.configChanged(key, configParam.getValue());
            }
        }
    }
}
