/*
 * Holds one class histogram row: the instance count as an int, total bytes as a long and the class
 * name, all set through setters.
 */
package kd.bos.eye.api.memobj;

/**
 * 堆中一个类的对象数与字节数（jmap -histo 的一行）
 */
public class Meminfo {
	private int instances;
	private long bytes;
	private String clsName;

	public int getInstances() {
		return instances;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getClsName() {
		return clsName;
	}

	public void setClsName(String clsName) {
		this.clsName = clsName;
	}
}
