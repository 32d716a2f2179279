// Stand-in for the platform's kd.bos.mservice.catalog.view.CatalogNode: a package level of the service catalogue.
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

public class CatalogNode {
    private final String name;
    private final String pkg;
    private final List<CatalogNode> children = new ArrayList<>();

    CatalogNode(String name, String pkg) {
        this.name = name;
        this.pkg = pkg;
    }

    CatalogNode child(String childName) {
        for (CatalogNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        CatalogNode child = new CatalogNode(childName, pkg.isEmpty() ? childName : pkg + "." + childName);
        children.add(child);
        return child;
    }

    public String getName() {
        return name;
    }

    public String getPkg() {
        return pkg;
    }

    public List<CatalogNode> getChildren() {
        return children;
    }
}
