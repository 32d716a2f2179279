// Stand-in for the platform's kd.bos.government.metadata.MetadataFactory: the statement that runs requests on the monitor DB (JDBC).
package kd.bos.government.metadata;

public class MetadataFactory {

    private static final Statement STATEMENT = new Statement();

    public static Statement getStatement() {
        return STATEMENT;
    }
}
