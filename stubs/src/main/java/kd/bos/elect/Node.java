// Stand-in for the platform's kd.bos.elect.Node: one participant of an election.
package kd.bos.elect;

public class Node {

    private final String host;

    public Node(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
