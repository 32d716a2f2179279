// Stand-in for the platform's kd.bos.fileservice.permission.IllegalPathStorage: where the file service records an access to an illegal path (java.util.ServiceLoader).
package kd.bos.fileservice.permission;

public interface IllegalPathStorage {

    void write(String path, String tenantId, String accountId);
}
