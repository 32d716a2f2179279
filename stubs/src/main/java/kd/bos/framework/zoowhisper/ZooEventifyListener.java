// Stand-in for the platform's zoowhisper watch callback: a child node of a watched path got a value (key = child name; "#nullstring#" when deleted).
package kd.bos.framework.zoowhisper;

public interface ZooEventifyListener {

    void onEvent(String key, String value);
}
