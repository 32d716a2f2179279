// Stand-in for the platform's kd.bos.govern.StorageType: where the governance reports (API calls, metrics, events) are stored.
package kd.bos.govern;

public enum StorageType {
    ELASTICSEARCH("elasticsearch");

    private final String value;

    StorageType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static StorageType getStorageType(String value) {
        for (StorageType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unsupported storage type: " + value);
    }
}
