// Stand-in for the platform's kd.bos.government.metadata.db.Row: a JDBC row as a map of lower-case column names to values.
package kd.bos.government.metadata.db;

import java.util.Locale;
import java.util.Map;

import kd.bos.government.metadata.Result;

public class Row implements Result {

    private final Map<String, Object> map;

    public Row(Map<String, Object> map) {
        this.map = map;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public String getString(String column) {
        Object v = map.get(column.toLowerCase(Locale.ROOT));
        return v == null ? null : String.valueOf(v);
    }
}
