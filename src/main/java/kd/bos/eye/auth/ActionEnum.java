/*
 * Lists the monitor actions, each with an English display name and a short number code. getName
 * localizes the name, and the static lookups find a constant by either value.
 */
package kd.bos.eye.auth;

import kd.bos.mservice.monitor.lang.LangRes;

public enum ActionEnum {
    THREADSTACK("Thread Stack","threadStack"),
    SYSTEMATTRIBUTES("System Property","systemAttributes"),
    NODELOGQUERY("Node Log Query","nodeLogQuery"),
    REALTIMEMONITOR("Real-time Monitor","realTimeMonitor"),
    CONNECTIONPOOLMONITOR("Connection Pool Monitor","connectionPoolMonitor"),
    DATASOURCE("Data Source","dataSource"),
    DLOCK("Distributed Lock","dlock"),
    MEMORYOBJECT("Memory Object Information","memoryObject"),
    ALGOX("algox","algox"),
    TESTSPEED("Speed Test","testSpeed"),
    SERVICESTATUS("Service Status","serviceStatus"),
    STOPSERVICE("Stop Service","stopService"),
    RECOVERYSERVICE("Recover Service","recoveryService");


    /**
     * The English fallback text for getName, and the value valueOfName compares against.
     */
    private String name;
    private String number;

    ActionEnum(String name,String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Looks up a key such as "ActionEnum_DLOCK" built from the constant's name, and falls back to
     * the English name when no translation exists.
     */
    public String getName(){
        String prefix = "ActionEnum_";
        return LangRes.get(prefix + this.name(),name);
    }

    public String getNumber(){
        return number;
    }

    /**
     * Compares against the English name ignoring case, not the localized text, and returns null
     * when nothing matches. All constants are scanned, and the last match wins.
     */
    public static ActionEnum valueOfName(String name) {
        ActionEnum result = null;
        ActionEnum[] types = ActionEnum.values();
        for (ActionEnum type : types) {
            if (type.name.equalsIgnoreCase(name))
                result = type;
        }
        return result;
    }

    /**
     * Ignores case, so "DLOCK" or "dlock" both give DLOCK. Returns null for an unknown code.
     */
    public static ActionEnum valueOfNumber(String number) {
        ActionEnum result = null;
        ActionEnum[] types = ActionEnum.values();
        for (ActionEnum type : types) {
            if (type.number.equalsIgnoreCase(number)) {
                result = type;
            }
        }
        return result;
    }
}
