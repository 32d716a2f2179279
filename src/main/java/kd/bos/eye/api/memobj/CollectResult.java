/*
 * Carries one heap histogram collection: either an error message, or the rows together with heap
 * used and max in megabytes.
 */
package kd.bos.eye.api.memobj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CollectResult {
	protected String error;	
	protected List<Meminfo> list;
	protected long usedMb;
	protected long maxMb;

	public CollectResult(String error) {
		this.error= error;
	}
	public CollectResult(long maxMb,long usedMb,List<Meminfo> list) {
		this.maxMb= maxMb;
		this.usedMb= usedMb;
		this.list= list;
	}
	/**
	 * Returns used/max as a percentage string rounded half-up to two places, e.g. 300 of 1024 MB
	 * gives "29.30".
	 */
	public Object getPercent() {
		BigDecimal percent= new BigDecimal(usedMb).multiply(BigDecimal.valueOf(100))
				.divide(new BigDecimal(maxMb), 2, RoundingMode.HALF_UP);
		
		return percent.toString();
	}
}
