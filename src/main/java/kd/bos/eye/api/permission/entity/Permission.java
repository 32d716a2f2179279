/*
 * Tree node with an id, child nodes of the same type and a flag for whether the node has been
 * written to the database.
 */
package kd.bos.eye.api.permission.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * permission.json 中的权限节点
 */
public class Permission {

    private String id;
    /**
     * Starts as an empty list, so a leaf has no null children unless setChildren is given null.
     */
    private List<Permission> children = new ArrayList<>();
    private boolean initializedToDb;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Permission> getChildren() {
        return children;
    }

    public void setChildren(List<Permission> children) {
        this.children = children;
    }

    public boolean isInitializedToDb() {
        return initializedToDb;
    }

    public void setInitializedToDb(boolean initializedToDb) {
        this.initializedToDb = initializedToDb;
    }
}
