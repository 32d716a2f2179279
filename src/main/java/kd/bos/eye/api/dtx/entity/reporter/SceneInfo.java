/*
 * Mutable scene description with id, code and name, compared by value.
 */
package kd.bos.eye.api.dtx.entity.reporter;

import java.util.Objects;

public class SceneInfo {

    private String id;

    private String code;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two SceneInfo objects are equal only when id, code and name all match, with null matching
     * null, so the same id under a different name counts as a different scene. hashCode uses the
     * same three fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneInfo)) {
            return false;
        }
        SceneInfo that = (SceneInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(code, that.code) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name);
    }
}
