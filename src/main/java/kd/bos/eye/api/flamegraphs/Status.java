/*
 * Lists flame graph task states with display labels. toString gives the label, and getValueOf
 * matches a label ignoring case, returning null for an unknown or null label.
 */
package kd.bos.eye.api.flamegraphs;

public enum Status{
					   READY("Ready"),
					   RUNNING("Running"),
					   OK("OK"),
					   ERROR("Error");

	private String des;
	private Status(String des){
		this.des = des;
	}

	public String toString() {
		return this.des;
	}

	public static Status getValueOf(String des){
		Status[] enumArr = Status.values();
		for (Status tempenum : enumArr) {
			if(tempenum.des.equalsIgnoreCase(des)) {
				return tempenum;
			}
		}
		return null;
	}

}
