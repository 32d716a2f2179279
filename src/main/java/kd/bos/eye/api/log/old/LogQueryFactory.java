/*
 * Hands out one HttpESLogQuery instance that is created at class load and shared by every caller.
 */
package kd.bos.eye.api.log.old;

public class LogQueryFactory {
	private static HttpESLogQuery es = new HttpESLogQuery();

	public static LogQuery getLogQuery(){
		return es;
	}
}
