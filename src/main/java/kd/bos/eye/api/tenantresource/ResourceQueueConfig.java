/*
 * Holds a resource's queue settings (its name, maximum queue size and minimum proportion) as a
 * JSON-bound bean that the queue handlers read and write.
 */
package kd.bos.eye.api.tenantresource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

public class ResourceQueueConfig {

    /**
     * Written to JSON as a string, so 123 becomes "123" and long ids keep every digit in
     * JavaScript clients, whose numbers lose precision above 2^53.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    private String resourceName;
    private int maxQueueSize;
    private int minProportion;

    /**
     * Leaves id null, so it has to be set separately.
     */
    public ResourceQueueConfig(String resourceName, int maxQueueSize, int minProportion) {
        this.resourceName = resourceName;
        this.maxQueueSize = maxQueueSize;
        this.minProportion = minProportion;
    }

    /**
     * Lets JSON binding create an instance before the setters fill it.
     */
    public ResourceQueueConfig() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public int getMinProportion() {
        return minProportion;
    }

    public void setMinProportion(int minProportion) {
        this.minProportion = minProportion;
    }
}
