// Stand-in for the platform's kd.bos.tenant.TenantInfo: a tenant's id and name.
package kd.bos.tenant;

public class TenantInfo {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
