/*
 * Converts between AlarmInfo objects and the JSON alarm list. Writing flattens each alarm into one
 * map per metric and copies the alarm-level fields into every map. Reading builds one AlarmInfo
 * per map, each with exactly one metric, and takes its actions from two places: named references
 * resolved against a list held in a system property, and inline action objects. An alarm written
 * out with several metrics therefore comes back as several alarms that share an id, and every name
 * after the first is renamed.
 */
package kd.bos.eye.api.alarm.config;

import static kd.bos.eye.api.alarm.common.HaWatchConstant.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.alarm.common.HaWatchConstant;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.alarm.config.metric.CompareOperater;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.config.metric.MetricStatistic;
import kd.bos.id.ID;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class AlarmListParse {


	/**
	 * Returns an empty string for null or empty input. An alarm with no metrics adds no map, and
	 * one with n metrics adds n maps sharing the same id, name, schedule and action list. Actions
	 * are written inline under ACTIONS_FIELD and never as actionRefs.
	 */
	public static String parseAlarmInfosToJson(List<AlarmInfo> alarmInfos) throws IOException {
		if (alarmInfos == null || alarmInfos.isEmpty()) {
			return "";
		}
		List<Map> mapList = new ArrayList<>();
		for (AlarmInfo alarmInfo : alarmInfos) {
			String name = alarmInfo.getName();//告警名称
			boolean actionEnabled = alarmInfo.isActionEnabled();//是否启用动作
			AlarmExtInfo alarmExtInfo = alarmInfo.getAlarmExtInfo();//告警策略：扩展信息
			int silentPeriod = alarmExtInfo.getSilentPeriod();
			String timeFm = alarmExtInfo.getTimeFm();
			String timeTo = alarmExtInfo.getTimeTo();
			for (MetricInfo metricInfo : alarmInfo.getMetricInfoList()) {
				Map map = new HashMap<>(8);
				map.put(ID_FIELD, alarmInfo.getId());
				map.put(NAME_FIELD, name);
				map.put("des", alarmInfo.getDes());
				map.put(CATEGORY_FIELD, metricInfo.getCategory());
				map.put(METRICNAME_FIELD, metricInfo.getMetricName());
				map.put(PERIOD_FIELD, metricInfo.getPeriod());
				map.put(EVALUATION_PERIODS_FIELD, metricInfo.getEvaluationPeriods());
				map.put(TIME_FM_FIELD, timeFm);
				map.put(TIME_TO_FIELD, timeTo);
				map.put(SILENT_PERIOD_FIELD, silentPeriod);
				map.put(STATISTIC_FIELD, metricInfo.getStatistic());
				map.put(COMPARISON_OPERATOR_FIELD, metricInfo.getComparisonOperator());
				map.put(THRESHOLD_FIELD, metricInfo.getThreshold());
				map.put(UNIT_FIELD, metricInfo.getUnit());
				map.put(ACTION_ENABLED_FIELD, actionEnabled);
				map.put(ACTIONS_FIELD, alarmInfo.getActionInfoList());
				mapList.add(map);
			}
		}

		return JSONUtils.toString(mapList);
	}

	/**
	 * 将json格式的报警列表转换为报警列表
	 */
	public static List<AlarmInfo> parseJsonToAlarmInfos(String alarmListJson) throws IOException {
	    List<AlarmInfo> lstAlarms = new ArrayList<>(16);
		// The replacement runs over the whole text, so the old key spelling becomes the current
		// one, and so does any value that happens to contain that word.
		String newAlarmJson = alarmListJson.replace("slientPeriod", "silentPeriod");
		List<Map> mapList = JSONUtils.cast(newAlarmJson, List.class, Map.class);
		Set<String> nameSet = new HashSet<>(1);
		for (Map map : mapList) {
			// 每个告警策略只有一个监控指标
			AlarmInfo alarmInfo = new AlarmInfo();

			Object id = map.get(ID_FIELD);
			// A missing id gets a freshly generated long id. A present id is cast to Long, so it
			// must parse as a Long or the cast throws.
			if(id ==  null ){
				id = ID.genLongId();
			}
			alarmInfo.setId((Long) id);
			// String.valueOf turns a missing name into the text "null", which is not empty. Only
			// an empty name or a repeat therefore triggers the fallback; for example, two entries
			// named cpu with ids 1 and 2 become cpu and alarmName2.
			String name = String.valueOf(map.get(NAME_FIELD));
			if (StringUtils.isEmpty(name) || nameSet.contains(name)) {
				name = "alarmName" + id;
			}
			alarmInfo.setName(name);
			nameSet.add(name);

			final Object o = map.get("des");
			if(o != null){
				alarmInfo.setDes(String.valueOf(o));
			}

			// A missing actionEnabled value is null, and unboxing it into the boolean setter
			// throws NullPointerException.
			alarmInfo.setActionEnabled((Boolean) map.get(ACTION_ENABLED_FIELD));

			AlarmExtInfo alarmExtInfo = new AlarmExtInfo();
			// Each schedule field overrides the AlarmExtInfo default only when it is present in
			// the map.
			if (map.get(SILENT_PERIOD_FIELD) != null) {
				alarmExtInfo.setSilentPeriod((Integer) map.get(SILENT_PERIOD_FIELD));
			}
			if (map.get(TIME_FM_FIELD) != null) {
				alarmExtInfo.setTimeFm((String) map.get(TIME_FM_FIELD));
			}
			if (map.get(TIME_TO_FIELD) != null) {
				alarmExtInfo.setTimeTo((String) map.get(TIME_TO_FIELD));
			}
			alarmInfo.setAlarmExtInfo(alarmExtInfo);

			MetricInfo metricInfo = new MetricInfo();
			metricInfo.setMetricName((String) map.get(METRICNAME_FIELD));
			metricInfo.setUnit((String) map.get(UNIT_FIELD));
			metricInfo.setCategory((String) map.get(CATEGORY_FIELD));
			// period, evaluationPeriods and threshold are cast to Integer. The operator and
			// statistic strings must match enum constant names exactly, and a missing or unknown
			// name makes valueOf throw.
			metricInfo.setPeriod((Integer) map.get(PERIOD_FIELD));
			metricInfo.setEvaluationPeriods((Integer) map.get(EVALUATION_PERIODS_FIELD));
			metricInfo.setThreshold((Integer) map.get(THRESHOLD_FIELD));
			metricInfo.setComparisonOperator(CompareOperater.valueOf((String) map.get(COMPARISON_OPERATOR_FIELD)));
			metricInfo.setStatistic(MetricStatistic.valueOf((String) map.get(STATISTIC_FIELD)));
			// The level is never read from the map; every parsed metric gets the LOW description.
			metricInfo.setLevel(AlarmLevel.LOW.getDesc());

			alarmInfo.addMetricInfo(metricInfo);

			// Each referenced name is matched by action type against the list stored in the system
			// property OLD_HA_WATCH_ACTIONLIST. If that property is unset or no entry matches, the
			// whole parse fails with a RuntimeException.
			List<String> actionRefs = (List<String>) map.get(ACTIONREFS_FIELD);
			if (actionRefs != null && !actionRefs.isEmpty()) {
			    String actionListJson = System.getProperty(HaWatchConstant.OLD_HA_WATCH_ACTIONLIST);
			    List<ActionInfo> lstActionRef = null;
			    if (StringUtils.isNotEmpty(actionListJson)) {
			        lstActionRef = JSONUtils.cast(actionListJson, true, List.class, ActionInfo.class);
                }
				for(String actionRefName : actionRefs) {
				    ActionInfo actionRefInfo = getActionRefByActionType(lstActionRef, actionRefName);
				    if(actionRefInfo == null) {
				        throw new RuntimeException("Cannot found action:" + actionRefName + " in actionlist");
                    }
				    alarmInfo.addActionInfo(actionRefInfo);
                }
			}

            // Inline actions are turned back into JSON text so they can be cast into ActionInfo
            // objects. They are appended after any referenced actions.
            List<Map> actionList = (List<Map>)(map.get(ACTIONS_FIELD));
            if (actionList != null && !actionList.isEmpty()){
				final String actionListJson = JSONUtils.toString(actionList);
				final List<ActionInfo> actionInfos = JSONUtils.cast(actionListJson, true, List.class, ActionInfo.class);
				if(actionInfos != null && !actionInfos.isEmpty()){
					alarmInfo.addActionInfoList(actionInfos);
				}
			}
			lstAlarms.add(alarmInfo);
		}
		return lstAlarms;
	}

    /**
     * Returns the first entry whose action type equals the given name, or null when the list is
     * missing, empty or has no match.
     */
    private static ActionInfo getActionRefByActionType(List<ActionInfo> lstActionRef, String actionType) {
	    if(lstActionRef == null || lstActionRef.size() == 0) {
	        return null;
        }
        for(ActionInfo action : lstActionRef) {
	        if(actionType.equals(action.getActionType())) {
	            return action;
            }
        }
        return null;
    }
}
