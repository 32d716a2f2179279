/*
 * Three states of an alarm record, each with a desc equal to its constant name.
 */
package kd.bos.eye.api.alarm.record.enums;

/**
 * 告警记录状态, 告警记录 fstate 中保存 desc
 */
public enum RecordState {

    OK("OK"),
    RESTART("RESTART"),
    ALARM("ALARM");

    private final String desc;

    RecordState(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear, case-sensitive lookup by desc. For example, "ALARM" gives ALARM, while "alarm" or
     * null gives null instead of an exception.
     */
    public static RecordState getValueOf(String desc) {
        for (RecordState state : values()) {
            if (state.desc.equals(desc)) {
                return state;
            }
        }
        return null;
    }
}
