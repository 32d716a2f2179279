// Stand-in for the platform's kd.bos.framework.zoowhisper.ZooEventifyCenterFactory: the one ZooEventifyCenter of this process.
package kd.bos.framework.zoowhisper;

public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
