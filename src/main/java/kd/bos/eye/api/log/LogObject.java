/*
 * Plain data holder for one log entry, used as the element type of QueryResult's data list. Every
 * field is a String with a matching getter and setter, including numeric-looking ones such as line
 * and cost. Parsing, sorting and arithmetic on them are left to callers. Nothing is validated or
 * defaulted, so unset fields read back as null.
 */
package kd.bos.eye.api.log;
/**
 * ES中的一条日志
 */
public class LogObject {
	private String logid;
	/**
	 * appName, appId and instanceId are independent strings. Nothing here ties an instance to an
	 * app.
	 */
	private String appName;
	private String instanceId;
	private String appId;
	private String level;
	/**
	 * line is text, so a value such as 120 sorts after 1000 in string order.
	 */
	private String line;
	private String ip;
	private String className;
	private String methodName;
	private String opKey;
	private String opMethod;
	private String formId;
	private String formName;
	private String message;
	/**
	 * message2 and stacktrace2 are separate slots from message and stacktrace. This class neither
	 * merges nor prefers either pair.
	 */
	private String message2;
	private String stacktrace;
	private String stacktrace2;
	/**
	 * time and timestamp are both free text with no format or zone enforced here. Nothing in this
	 * class keeps them consistent.
	 */
	private String time;
	private String traceId;
	private String tenantId;
	private String accountId;
	private String userId;
	/**
	 * userId here ends in a lower-case d, unlike userID in LogQueryRequest.
	 */
	private String userName;
	/**
	 * cost is kept as text as well, so comparing it against a number needs parsing first. As
	 * strings, 250 ranks above 1000.
	 */
	private String cost;
	private String timestamp;

	public String getLogid() {
		return logid;
	}

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getOpKey() {
		return opKey;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	public String getOpMethod() {
		return opMethod;
	}

	public void setOpMethod(String opMethod) {
		this.opMethod = opMethod;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage2() {
		return message2;
	}

	public void setMessage2(String message2) {
		this.message2 = message2;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getStacktrace2() {
		return stacktrace2;
	}

	public void setStacktrace2(String stacktrace2) {
		this.stacktrace2 = stacktrace2;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
