/*
 * Outcome of a log query, built either with a code and message or with a data list. The fields the
 * chosen constructor does not set stay at 0 or null.
 */
package kd.bos.eye.api.log;

import java.util.List;

/**
 * 日志查询结果
 */
public class QueryResult {
	private int code;
	private String msg;
	private List<LogObject> data;
	String postData;

	public QueryResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public QueryResult(List<LogObject> data) {
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<LogObject> getData() {
		return data;
	}
}
