/*
 * Static accessors for the alarm monitoring settings. Each public getter goes through
 * getNodeValue, which asks AlarmConfigManager.getChangedValue for the current text and wraps an
 * IOException in a KDException. getChangedValue is the database-side source of those values. The
 * enable, interval and init keys come straight from the config table. The alarm-list key is
 * rebuilt from the stored alarms, with two default actions added, and serialized by
 * AlarmListParse. Listeners live in one static list that only grows.
 */
package kd.bos.eye.api.alarm.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.alarm.common.HaWatchConstant;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

public class AlarmConfigUtils {

	public static final String TRUE_STR = "true";
	
	private static final String PATH_SUFFIX = "/runtime/monitor/config/haMonitorConfig";
	
	/**
	 * getListenerList hands back this same list object, not a copy, and adding is not
	 * synchronized.
	 */
	private static final List<AlarmConfigListener> listenerList = new ArrayList<>();
	
	public static void addAlarmConfigListener(AlarmConfigListener alarmConfigListener) {
	    listenerList.add(alarmConfigListener);
	}
	
	public static List<AlarmConfigListener> getListenerList() {
	    return listenerList;
	}
	
	public static boolean isInitialized() {
		return TRUE_STR.equals(getNodeValue(HaWatchConstant.MC_CONFIG_INIT_KEY));
	}

	public static boolean isEnable() {
        return TRUE_STR.equals(getNodeValue(HaWatchConstant.ENABLE_KEY));
    }
	
	public static int getIntervalSecondes() {
		return getInterval(getNodeValue(HaWatchConstant.INTERVAL_KEY));
	}

	public static String getAlarmListJson() {
		return getNodeValue(HaWatchConstant.ALARM_LIST_KEY);
	}

	public static String getActionListJson() {
		return "";
	}

    public static String getChangedValue(String changeConfigKey) throws IOException {
        String value = null;
        // Only the enable, interval and init keys take the else branch and are read directly. The
        // alarm-list key is built below, and any other key throws a KDException.
        if (!HaWatchConstant.ENABLE_KEY.equals(changeConfigKey)
                && !HaWatchConstant.INTERVAL_KEY.equals(changeConfigKey)
                && !HaWatchConstant.MC_CONFIG_INIT_KEY.equals(changeConfigKey)) {
            if (HaWatchConstant.ALARM_LIST_KEY.equals(changeConfigKey)) {
                List<AlarmInfo> alarmInfos = AlarmConfigDbHelper.getAlarmInfos();
                // With no stored alarms, value stays null and is turned into an empty string
                // further down.
                if (alarmInfos != null && !alarmInfos.isEmpty()) {
                    // Each alarm gets a monitor-record action and then a logger action appended
                    // after its own actions. These additions go into the JSON and also change the
                    // AlarmInfo objects themselves.
                    for (AlarmInfo alarmInfo : alarmInfos) {
                        alarmInfo.addActionInfo(new ActionInfo("MonitorRecord", LangRes.get("AlarmConfigUtils_Alarm_Log", "Alarm Log")));
                        alarmInfo.addActionInfo(new ActionInfo(SupportAction.LOGGER.getType(), SupportAction.LOGGER.getName()));
                    }
                    value = AlarmListParse.parseAlarmInfosToJson(alarmInfos);
                }
            } else {
                throw new KDException(BosErrorCode.bOS, "unsupported changeConfigKey:" + changeConfigKey);
            }
        } else {
            value = ConfigDbHelper.getValueByKeyFromDB(changeConfigKey);
        }

        // Callers always receive an empty string instead of null, both for a missing database
        // value and for an empty alarm list.
        if (value == null) {
            value = "";
        }
        return value;
    }
	
	public static String getRegion() {
		return "gov.zk.url";
	}

	public static String getPath() {
		return Instance.getClusterName() + PATH_SUFFIX;
	}

	@Deprecated
	public static String getZKDirector() {
		return Instance.getClusterName() + "/runtime/monitor/config/haMonitorConfig";
	}

	/**
	 * Blank input means 15 seconds, and any value at or below 10 is raised to 10. For example, " 5
	 * " trims to 5 and returns 10, while "30" returns 30. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int getInterval(String intervalStr) {
		if (StringUtils.isEmpty(intervalStr)) {
			intervalStr = "15";
		}
		intervalStr = intervalStr.trim();
		int interval = Integer.parseInt(intervalStr);

		if (interval <= 10) {
			interval = 10;
		}
		return interval;
	}

	private static String getNodeValue(String nodeName) {
		try {
			return AlarmConfigManager.getChangedValue(nodeName);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.bOS, e);
		}
	}
}
