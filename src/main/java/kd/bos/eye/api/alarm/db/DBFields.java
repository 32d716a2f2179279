/*
 * Holds the table and column names for the alarm config, alarm record and govern config tables
 * used by the alarm database helpers. Each getAllFields fixes the column order that positional
 * insert and query parameters rely on. getUpdateFields derives the column list for an update by
 * removing the excluded columns from that order.
 */
package kd.bos.eye.api.alarm.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves only as a container for the nested classes, which are protected and therefore reachable
 * from this package and from subclasses.
 */
public class DBFields {

    //告警配置信息表
    protected static class AlarmConfig {
        //表名
        public static final String TABLE_NAME = "T_MONITOR_ALARM_CONFIG";
        //告警配置ID
        public static final String ID_FIELD = "fid";
        //告警配置名
        public static final String NAME_FIELD = "fname";
        //描述
        public static final String DES_FIELD = "fdes";
        //告警动作开关
        public static final String ENABLEACTION_FIELD = "fenableaction";
        //是否添加指标
        public static final String ISADDMETRICS_FIELD = "fisaddmetrics";
        //指标
        public static final String METRICS_FIELD = "fmetrics";
        //动作
        public static final String ACTIONS_FIELD = "factions";
        //修改人
        public static final String UPDATEUSER_FIELD = "fupdateuser";
        //修改时间
        public static final String UPDATETIME_FIELD = "fupdatetime";
        public static final String EXTJSON_FIELD = "fextjson";

        /**
         * Returns a new array on each call, in the order that callers binding values by position
         * must follow.
         */
        public static String[] getAllFields() {
            return new String[]{ID_FIELD, NAME_FIELD, DES_FIELD, ENABLEACTION_FIELD, ISADDMETRICS_FIELD, METRICS_FIELD, ACTIONS_FIELD,
                    UPDATEUSER_FIELD, UPDATETIME_FIELD, EXTJSON_FIELD};
        }

        /**
         * Filters getAllFields while keeping its order; names not in the table are ignored, and
         * calling with no arguments returns every column. Example: excluding fid leaves the nine
         * columns from fname to fextjson.
         */
        public static String[] getUpdateFields(String... excludeFields) {
            List<String> updateFields = new ArrayList<>(8);
            for (String field : getAllFields()) {
                boolean isExField = false;
                for (String exField : excludeFields) {
                    if (field.equals(exField)) {
                        isExField = true;
                        break;
                    }
                }
                if (!isExField) {
                    updateFields.add(field);
                }
            }
            return updateFields.toArray(new String[0]);
        }
    }

    /**
     * Columns of the alarm record table as read and written by AlarmRecordDbHelper.
     */
    protected static class AlarmRecord {
        //表名
        public static final String TABLE_NAME = "T_MONITOR_ALARM_RECORD";

        public static final String ID_FIELD = "fid";
        public static final String APPNAME_FIELD = "fappname";
        public static final String IP_FIELD = "fip";
        public static final String ALARMID_FIELD = "falarmid";
        public static final String ALARMNAME_FIELD = "falarmname";
        public static final String LEVEL_FIELD = "flevel";
        public static final String METRICNAME_FIELD = "fmetricname";
        public static final String STATE_FIELD = "fstate";
        public static final String ALARMMSG_FIELD = "falarmmsg";
        public static final String STARTTIME_FIELD = "fstarttime";
        public static final String LASTTIME_FIELD = "flasttime";
        public static final String TOTALNUMBER_FIELD = "ftotalnumber";
        public static final String DURATION_FIELD = "fduration";
        public static final String RESTORETIME_FIELD = "frestoretime";
        public static final String EXTJSON_FIELD = "fextjson";

        /**
         * These fifteen columns, in this order, match the value lists built by
         * AlarmRecordDbHelper.saveRecord; reordering this array without reordering those lists
         * would write values into the wrong columns.
         */
        public static String[] getAllFields() {
            return new String[]{ID_FIELD, APPNAME_FIELD, IP_FIELD, ALARMID_FIELD, ALARMNAME_FIELD, LEVEL_FIELD, METRICNAME_FIELD,
                    STATE_FIELD, ALARMMSG_FIELD, STARTTIME_FIELD, LASTTIME_FIELD, TOTALNUMBER_FIELD, DURATION_FIELD,
                    RESTORETIME_FIELD, EXTJSON_FIELD};
        }

        /**
         * Example: excluding fid gives the fourteen columns from fappname to fextjson, which is
         * the set saveRecord updates before binding the id for the where clause.
         */
        public static String[] getUpdateFields(String... excludeFields) {
            List<String> updateFields = new ArrayList<>(8);
            for (String field : getAllFields()) {
                boolean isExField = false;
                for (String exField : excludeFields) {
                    if (field.equals(exField)) {
                        isExField = true;
                        break;
                    }
                }
                if (!isExField) {
                    updateFields.add(field);
                }
            }
            return updateFields.toArray(new String[0]);
        }
    }

    /**
     * Columns for the govern config table; unlike the other two classes, it offers no
     * getUpdateFields.
     */
    protected static class GovernConfig {
        public static final String TABLE_NAME = "t_monitor_govern_config";
        public static final String ID_FIELD = "fid";
        public static final String CLUSTERNAME_FIELD = "fclustername";
        public static final String GOVKEY_FIELD = "fgovkey";
        public static final String GOVVALUE_FIELD = "fgovvalue";
        public static final String UPDATETIME_FIELD = "fupdatetime";

        public static String[] getAllFields() {
            return new String[]{ID_FIELD, CLUSTERNAME_FIELD, GOVKEY_FIELD, GOVVALUE_FIELD, UPDATETIME_FIELD};
        }
    }

}
