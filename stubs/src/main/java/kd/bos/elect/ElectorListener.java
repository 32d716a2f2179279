// Stand-in for the platform's kd.bos.elect.ElectorListener: told when this node becomes or stops being the master.
package kd.bos.elect;

public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
