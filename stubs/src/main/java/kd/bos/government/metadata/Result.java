// Stand-in for the platform's kd.bos.government.metadata.Result: one row read from the monitor metadata store.
package kd.bos.government.metadata;

public interface Result {

    /** the column's value as text (column name in any case), null for SQL NULL */
    String getString(String column);
}
