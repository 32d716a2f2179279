// Stand-in for the platform's kd.bos.db.DBType: the database kinds, by number.
package kd.bos.db;

public enum DBType {
    SQLServer(1), Oracle(2), PostgreSQL(3), MySQL(4), DM(5), GaussDB(6), H2(7);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
