/*
 * Holds the options for one collection run: target process id, live-only flag, class-name filter
 * and row count, filled by the HTTP handler and read by the collector.
 */
package kd.bos.eye.api.memobj;

/**
 * 采集任务
 *
 */
public class CollectTask{
	private int pid;
	private boolean live;
	/**
	 * Null or empty means no filtering; otherwise rows are kept when their class name contains
	 * this text.
	 */
	private String clsName;
	private int number;
	
	/**
	 * 进程PID
	 */
	public int getPid() {
		return pid;
	}
	
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	/**
	 * 是否查看存活对象
	 */
	public boolean isLive() {
		return live;
	}
	
	public void setLive(boolean live) {
		this.live = live;
	}
	
	/**
	 * 对象类名过滤
	 */
	public String getClsName() {
		return clsName;
	}
	
	public void setClsName(String clsName) {
		this.clsName = clsName;
	}
	
	/**
	 * 显示对象的数量
	 */
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	
}
