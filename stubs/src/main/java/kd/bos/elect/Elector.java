// Stand-in for the platform's kd.bos.elect.Elector: master election on ZooKeeper (Curator LeaderLatch under <root>/elect/<name>, participant id = this node's ip).
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.GovZKFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.zookeeper.KeeperException;

public class Elector {

    private final LeaderLatch latch;

    Elector(String name) {
        String url = GovZKFactory.getZKUrl();
        latch = new LeaderLatch(ZKFactory.getZKClient(url), ZKFactory.getZkRootPath(url) + "elect/" + name,
                NetAddressUtils.getLocalIpAddress());
    }

    public void registerListener(ElectorListener listener) {
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listener.notifyMaster();
            }

            @Override
            public void notLeader() {
                listener.notifyLostMaster();
            }
        });
    }

    public void start() {
        try {
            latch.start();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    public Node getMaster() {
        try {
            Participant leader = latch.getLeader();
            return new Node(leader.isLeader() ? leader.getId() : null);
        } catch (KeeperException.NoNodeException e) {
            return new Node(null);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    public List<Node> getNodes() {
        List<Node> nodes = new ArrayList<>();
        try {
            for (Participant p : latch.getParticipants()) {
                nodes.add(new Node(p.getId()));
            }
        } catch (KeeperException.NoNodeException e) {
            // nobody has joined yet
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
        return nodes;
    }
}
