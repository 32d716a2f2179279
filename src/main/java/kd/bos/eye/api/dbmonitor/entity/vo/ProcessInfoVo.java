/*
 * One row of the process list, held as an ordered list of column, alias and value triples. The
 * list is final and created empty. Callers fill it through getResult, and its capacity of 11 fits
 * the eleven fields of a row.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程列表的一行：各字段（原始列名、前端别名、值），第10个字段为已执行毫秒数
 */
public class ProcessInfoVo {

    private final List<ActivityStat> result = new ArrayList<>(11);

    public List<ActivityStat> getResult() {
        return result;
    }

    /**
     * Immutable triple pairing the raw column name with the alias shown to the front end and the
     * value read for it.
     */
    public static class ActivityStat {

        private final String column;
        private final String alias;
        private final Object value;

        public ActivityStat(String column, String alias, Object value) {
            this.column = column;
            this.alias = alias;
            this.value = value;
        }

        public String getColumn() {
            return column;
        }

        public String getAlias() {
            return alias;
        }

        public Object getValue() {
            return value;
        }
    }
}
