/*
 * Value object for one xcache endpoint in the monitoring report, built by one factory for hosting
 * mode and one for mservice mode. The node field holds the address used to connect and to match
 * requests, and it is the only field that can change after construction.
 */
package kd.bos.eye.api.xcache;

public class XCacheNode {
    public static final String MODE_OF_HOSTING = "hosting";
    public static final String MODE_OF_MSERVICE = "mservice";
    private String url;
    private String node;
    private String mode;
    private String group;
    private boolean isMaster;

    public static XCacheNode createHostingNode(String url) {
        return new XCacheNode(
                url,
                url.substring(url.indexOf(":") + 1),
                MODE_OF_HOSTING,
                "",
                false);

    }

    public static XCacheNode createMServiceNode(String url, String node, boolean isMaster) {
        // The group is the second colon-separated segment of the URL, as in
        // "xcache_mservice:grp:6379".
        return new XCacheNode(url, node, MODE_OF_MSERVICE, url.split(":")[1], isMaster);
    }

    /**
     * The comparison ignores case and returns false for a null argument.
     */
    public boolean isMatch(String node) {
        return this.node.equalsIgnoreCase(node);
    }

    /**
     * Every string argument is trimmed, so all must be non-null.
     */
    private XCacheNode(String url, String node, String mode, String group, boolean isMaster) {
        this.url = url.trim();
        this.node = node.trim();
        this.mode = mode.trim();
        this.group = group.trim();
        this.isMaster = isMaster;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getUrl() {
        return url;
    }

    public String getNode() {
        return node;
    }

    public String getMode() {
        return mode;
    }

    public String getGroup() {
        return group;
    }

    public boolean isMaster() {
        return isMaster;
    }
}
