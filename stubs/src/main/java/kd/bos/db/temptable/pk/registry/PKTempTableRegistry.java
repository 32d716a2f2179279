// Stand-in for the platform's kd.bos.db.temptable.pk.registry.PKTempTableRegistry: where the PK temp tables are registered.
package kd.bos.db.temptable.pk.registry;

public class PKTempTableRegistry {

    public enum RegistryType {
        zk, db
    }
}
