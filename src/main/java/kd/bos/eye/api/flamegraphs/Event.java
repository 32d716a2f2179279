/*
 * Lists profiling event kinds with lowercase labels. toString returns the label, and getValueOf
 * maps a label back ignoring case, returning null when none matches.
 */
package kd.bos.eye.api.flamegraphs;

public enum Event {
	CPU("cpu"), 
	ALLOC("alloc"), 
	WALL("wall"), 
	LOCK("lock"), 
	ITIMER("itimer");

	private String des;
	private Event(String des){
		this.des = des;
	}

	public String toString() {
		return this.des;
	}

	public static Event getValueOf(String des){
		Event[] enumArr = Event.values();
		for (Event tempenum : enumArr) {
			if(tempenum.des.equalsIgnoreCase(des)) {
				return tempenum;
			}
		}
		return null;
	}

}
