/*
 * Queries an Elasticsearch log index over HTTP and turns the hits into log objects. The public
 * query method maps each non-empty filter argument to an index field and works out a time window.
 * It passes these to the private query, which builds the request body with ESQueryBuilder, posts
 * it through a cached HttpClient and copies each hit's _source fields into a LogObject. When the
 * response reports a body over 2 MB, the hits are instead written to a temp file, saved in the
 * temp-file cache and returned as a download URL. Credentials, timeouts and the TLS truststore all
 * come from system properties, read when a client is first built for a URL.
 */
package kd.bos.eye.api.log.old;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * use http to query es.
 *
 */
@SuppressWarnings("unchecked")
public class HttpESLogQuery implements LogQuery {
	private static final Log LOGGER = LogbackFactory.getLog(HttpESLogQuery.class);
	/**
	 * Longest custom range in days. A user-chosen end later than the begin time plus this many
	 * days is pulled back to that limit. It defaults to 5.
	 */
	private static final int MAX_RANGE = Integer.getInteger("monitor.log.maxSearchRange", 5);
	/**
	 * Byte threshold, 2 * 1024 * 1024 = 2,097,152. A response whose declared content length
	 * exceeds it is returned as a download file instead of inline hits.
	 */
	private static int MAX_CONTENT_LENGTH = 2 * 1024 * 1024;
	private static String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";
	private static final String ES_USERNAME = "monitor.es.user";
	private static final String ES_PD = "monitor.es.password";
	private static final String ES_SSL_ENABLE = "monitor.es.ssl.enable";
	private static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";
	private static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
	private static final String ES_HTTP_CONNECTION_TIMEOUT = "monitor.es.connection.timeout";
	private static final String ES_HTTP_SOCKET_CONNECTION_TIMEOUT = "monitor.es.socket.connection.timeout";
	private static final String HTTPS_SCHEMA = "https";
	private static final String HTTP_SCHEMA = "http";
	/**
	 * One client per full search URL, created on first use and reused afterwards. Property changes
	 * made after that first use do not reach an existing client.
	 */
	private Map<String, HttpClient> clientCache = new ConcurrentHashMap<>(8);
	/**
	 * Source fields copied from every hit, filled once from DEFAULT_COLUMNS in the static block. A
	 * dotted name such as logtags.appId is read from the nested logtags object and stored under
	 * appId.
	 */
	private static List<String> columns = new ArrayList<String>(16);
	private static String DEFAULT_COLUMNS = "appName,instanceId,appId,logtags.appId,level,"
			+ "line,className,methodName,logtags.opKey,logtags.opMethod,"
			+ "logtags.formId,logtags.formName,"
			+ "message,message2,stacktrace,stacktrace2,time,"
			+ "logtags.traceId,logtags.tenantId,logtags.accountId,logtags.userId,logtags.userName";

	/**
	 * Shared by every HTTPS client. createHttpsClient loads it from the configured certificate
	 * file each time a client is built.
	 */
	private static KeyStore trustStore ;
	
	static {
		try {
			trustStore = KeyStore.getInstance("jks");
		} catch (KeyStoreException e) {
			trustStore = null ;
		}
		// Splits the comma list so that each column name becomes one entry, in the order written.
		columns.addAll(Arrays.asList(DEFAULT_COLUMNS.split(",")));
	}

	private SimpleDateFormat getSdfUTC() {
		// A fresh instance is built on each call because SimpleDateFormat is not thread-safe. This
		// formatter parses the UTC time string stored in each hit.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdfUTC;
	}

	/**
	 * execute query
	 *
	 * @param timeEndHourOffSet 日志结束时间的偏移值。根据当前时间，取小n小时前的日志
	 * @param timeRangeMinutes  日志时间范围 分钟
	 */
	@Override
	public QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName, String className,
			String methodName, String instanceId, String traceId, String userId, String userName, String tenantId, String accountId, String level, int size, int timeEndHourOffSet,
			int timeRangeMinutes, String keyword, String slowLogger, boolean isDefine, Date beginTime, Date endTime) {
		String es_url = System.getProperty("monitor.es.url");
		if (StringUtils.isEmpty(es_url)) {
			// A missing ES URL is reported as a result with code -1 rather than as an exception.
			return new QueryResult(-1, "monitor.es.url not configured.");
		}
		if (StringUtils.isEmpty(className)) {
			// A slowLogger value of "true" with no class name filters on the slow-logger class. An
			// explicit class name always wins.
			if (Boolean.parseBoolean(slowLogger)) {
				className = SLOW_LOGGER_CLASSNAME;
			}
		}

		// Only non-empty arguments become filters, keyed by their index field name, so an
		// all-empty call filters on time and keyword alone.
		Map<String, String> queryFields = new HashMap<String, String>(16);

		if (!StringUtils.isEmpty(appName))
			queryFields.put("appName", appName);
		if (!StringUtils.isEmpty(appId))
			queryFields.put("logtags.appId", appId);
		if (!StringUtils.isEmpty(opKey))
			queryFields.put("logtags.opKey", opKey);
		if (!StringUtils.isEmpty(opMethod))
			queryFields.put("logtags.opMethod", opMethod);
		if (!StringUtils.isEmpty(formId))
			queryFields.put("logtags.formId", formId);
		if (!StringUtils.isEmpty(formName))
			queryFields.put("logtags.formName", formName);
		if (!StringUtils.isEmpty(className)) {
			queryFields.put("className", className);
		}
		if (!StringUtils.isEmpty(methodName)) {
			queryFields.put("methodName", methodName);
		}
		if (!StringUtils.isEmpty(instanceId)) {
			queryFields.put("instanceId", instanceId);
		}
		if (!StringUtils.isEmpty(traceId)) {
			queryFields.put("logtags.traceId", traceId);
		}
		if (!StringUtils.isEmpty(userId)) {
			queryFields.put("logtags.userId", userId);
		}
		if (!StringUtils.isEmpty(userName)) {
			queryFields.put("logtags.userName", userName);
		}
		if (!StringUtils.isEmpty(tenantId)) {
			queryFields.put("logtags.tenantId", tenantId);
		}
		if (!StringUtils.isEmpty(accountId)) {
			queryFields.put("logtags.accountId", accountId);
		}
		if (!StringUtils.isEmpty(level)) {
			queryFields.put("level", level);
		}

		Date end = new Date();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(end);
		// The end time is now minus the hour offset. For example, now 10:00 with offset 2 gives an
		// end of 08:00.
		if (timeEndHourOffSet > 0) {
			calendar.add(Calendar.HOUR, -timeEndHourOffSet);
			end = calendar.getTime();
		}

		Date begin = null;
		if (timeRangeMinutes > 0) {
			// The calendar still holds the end time, so begin = end minus the range. With range
			// 30, an end of 08:00 gives 07:30. A range of zero or less leaves begin null, with no
			// lower bound.
			calendar.add(Calendar.MINUTE, -timeRangeMinutes);
			begin = calendar.getTime();
		}
		// A custom window replaces both computed times and needs non-null beginTime and endTime.
		// Adding to DAY_OF_WEEK adds whole days, so the end is capped at beginTime plus MAX_RANGE
		// days.
		if (isDefine) {
			begin = beginTime;
			end = endTime;
			calendar.setTime(beginTime);
			calendar.add(Calendar.DAY_OF_WEEK,MAX_RANGE);
			Date time = calendar.getTime();
			if(end.after(time)){
				end = time;
			}
		}
		try {
			QueryResult result = query(es_url, queryFields, keyword, begin, end, size, 0);
			return result;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @return cluster-log*
	 */
	private String getIndexName() {
		String index = System.getProperty("monitor.es.index");
        // Each comma-separated name gets a trailing wildcard, so "app,web" becomes "app*,web*".
        // Only the whole value is trimmed, not each name.
        if (index != null && !"".equals(index)) {
            String[] split = index.trim().split(",");
            StringBuilder sb = new StringBuilder();
            for (int i = 0, n = split.length; i < n; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(split[i]).append("*");
            }
            return sb.toString();
        } else {
            // Without a configured index, the cluster's own log indices are searched, for example
            // a cluster named prod searches "prod-log*".
            return Instance.getClusterName() + "-log*";
        }
    }

    /**
     * Posts the search to elasticsearch and maps the hits to log objects.
     */
    private QueryResult query(String es_url, Map<String, String> queryFields, String keyword, Date startTime, Date endTime, int size, int from) {
		SimpleDateFormat sdfUTCFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		List<LogObject> logList = new ArrayList<>();

		String[] keywordFields = new String[]{"message", "stacktrace"};
		String[] keywords;
		// When the space option is on, the keyword is split on spaces. Otherwise "a||b" yields
		// ["a","b"], and a null keyword yields no keywords.
		if (Boolean.parseBoolean(System.getProperty("monitor.keyword.search.space", "false"))) {
			keywords = StringUtils.split(keyword, true, new char[]{' '});
		} else {
			keywords = keyword != null ? keyword.split("\\|\\|") : new String[0];
		}
		String index = getIndexName();
		if (!es_url.endsWith("/")) {
			es_url += "/";
		}
		String url = es_url + index + "/_search";
		String query = ESQueryBuilder.build(keywords, keywordFields, queryFields, startTime, endTime, size, from);
		try {
			PostResult postResult = httpClientPost(url, query);
			if (postResult != null) {
				// A response too large to show inline is turned into a download link, and no hits
				// are parsed here.
				if(postResult.download){
//					需要导出日志
					return createDownloadUrl(postResult.content);
				}
				JSONObject js = JSONObject.parseObject(postResult.content);
				JSONArray hits = js.getJSONObject("hits").getJSONArray("hits");
				if (hits != null && !hits.isEmpty()) {
					for (Object obj : hits) {
						JSONObject hit = (JSONObject) obj;
						JSONObject o = hit.getJSONObject("_source");
						Map<String, Object> log = new HashMap<String, Object>();
						log.put("logid", hit.get("_id"));
						// A dotted column whose parent object is missing gets an empty string. A
						// plain column that is missing gets null.
						for (String col : columns) {
							int p = col.indexOf(".");
							if (p < 0) {
								log.put(col, o.get(col));
								continue;
							}
							String k = col.substring(0, p);
							JSONObject js2 = o.getJSONObject(k);
							String col2 = col.substring(p + 1);
							Object v = js2 != null ? js2.get(col2) : "";
							log.put(col2, v);
						}
						// A hit without @timestamp throws here. The catch below turns that into a
						// -1 result with the exception message.
						log.put("timestamp", o.get("@timestamp").toString());
						LogObject logObj = new LogObject();
						BeanUtils.populate(logObj, log);

						// The UTC time is re-rendered in the JVM's default zone. For example,
						// 02:00:00.000 UTC prints as 10:00:00.000 on a UTC+8 JVM.
						logObj.setTime(sdfUTCFormat.format(getSdfUTC().parse((String) log.get("time"))));
						logList.add(logObj);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a non-200 status, bad JSON or a bad time string, becomes a -1
			// result instead of propagating.
			return new QueryResult(-1, e.getMessage());
		}
		QueryResult qr = new QueryResult(logList);
		// The URL and request body are kept on the result alongside the hits.
		qr.setUrl(url);
		qr.setPostData(query);
		return qr;
	}

	/**
	 * 把结果写到文件通过下载返回给用户
	 * @throws IOException
	 */
	private QueryResult createDownloadUrl(String content) throws IOException{
		SimpleDateFormat logFileNameTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
		SimpleDateFormat sdfUTCFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The cluster name is passed through checkFileUrl before it is used as the temp-file
		// prefix.
		File file = File.createTempFile(FileUtils.checkFileUrl(Instance.getClusterName()+"_logquery"), ".log");
		try(FileInputStream fin = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
			PrintWriter pw = new PrintWriter(writer)){
			Date now = new Date();
			String time = sdfUTCFormat.format(now);
			String timeFileName = logFileNameTimeFormat.format(now);
			// The first line of the file is a generation timestamp in the JVM's default zone.
			pw.println("Generated at " + time);
			JSONObject js = JSONObject.parseObject(content);
			JSONArray hits = js.getJSONObject("hits").getJSONArray("hits");
			if (hits != null && !hits.isEmpty()) {
				for (Object obj : hits) {
					JSONObject hit = (JSONObject) obj;
					JSONObject o = hit.getJSONObject("_source");
					Map<String, Object> log = new HashMap<String, Object>();
					log.put("logid", hit.get("_id"));
					for (String col : columns) {
						int p = col.indexOf(".");
						if (p < 0) {
							log.put(col, o.get(col));
							continue;
						}
						String k = col.substring(0, p);
						JSONObject js2 = o.getJSONObject(k);
						String col2 = col.substring(p + 1);
						Object v = js2 != null ? js2.get(col2) : "";
						log.put(col2, v);
					}
					log.put("timestamp", o.get("@timestamp").toString());
					LogObject logObj = new LogObject();


					try {
						BeanUtils.populate(logObj, log);
					} catch (IllegalAccessException | InvocationTargetException reflectError) {
						LOGGER.error("IllegalAccessException", reflectError);
					}
					logObj.setTime(sdfUTCFormat.format(getSdfUTC().parse((String) log.get("time"))));
					printLogObject(pw, logObj);
				}
			}
			// The writer is flushed so that cache.save, which reads the same file through fin,
			// sees every line.
			pw.flush();

			// The cache returns key/value pairs that become query parameters of the download URL.
			// The expiry argument works out to 1,800,000.
			Map<String, String> map = cache.save("logquery-" + timeFileName + ".log", fin, 30 * 60 * 1000);
			URIBuilder builder = new URIBuilder();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				builder.addParameter(entry.getKey(), entry.getValue());
			}
			builder.setPath("/monitor/download");
			String url = builder.toString();
//			删除临时文件
			boolean delete = file.delete();
			if(!delete){
				LOGGER.warn("file delete fail,fileName: " + Instance.getClusterName()+"_logquery.log");
			}
			// Code 1 signals that the message field carries a download URL rather than an error.
			return new QueryResult(1, url);
		}catch (Exception e){
			return new QueryResult(-1, e.getMessage());
		}
	}

	private void printLogObject(PrintWriter pw, LogObject log) {
		// Each entry is preceded by a blank line. Its form is time[LEVEL][app], an optional
		// [traceId=…], then class/method/line, a colon and the message, with any stacktrace after
		// a CRLF.
		pw.println();
		StringBuilder sb = new StringBuilder();
		sb.append(log.getTime()).append("[").append(log.getLevel()).append("][").append(log.getAppName()).append("]");
		if(StringUtils.isNotEmpty(log.getTraceId())){
			sb.append("[traceId=").append(log.getTraceId()).append("]");
		}
		sb.append(LogQueryHandler.getClassMethodLine(log)).append(":").append(LogQueryHandler.getMessage(log));
		if (StringUtils.isNotEmpty(log.getStacktrace())) {
			sb.append("\r\n").append(log.getStacktrace());
		}
		pw.println(sb.toString());
	}

	private PostResult httpClientPost(String url, String json) throws IOException {
		// Only the first call for a URL builds a client, and later calls reuse it.
		HttpClient client = clientCache.computeIfAbsent(url, u -> createHttpClient());
		HttpPost post = new HttpPost(url);
		// 配置超时时间
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(Integer.parseInt(System.getProperty(ES_HTTP_CONNECTION_TIMEOUT, "5000")))
				.setSocketTimeout(Integer.parseInt(System.getProperty(ES_HTTP_SOCKET_CONNECTION_TIMEOUT, "60000")))
				.build();
		post.setConfig(requestConfig);
		try{
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			// Any status other than 200 is raised as an IOException, which the caller turns into a
			// -1 result.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Can't access elastic, status:" + response.getStatusLine() + ", detail:" + response.toString());
			}
			HttpEntity resEntity = response.getEntity();
			long length = resEntity.getContentLength();
			// getContentLength returns -1 when the length is unknown, so such responses take the
			// inline path whatever their size.
			if(length > MAX_CONTENT_LENGTH){
//				返回的数据大于2M，以文件的形式返回
				return new PostResult(true, asJson(resEntity));
			}
			return new PostResult(false,asJson(resEntity));
		}finally{
			// Returns the connection to the manager. The body has already been read into a string
			// by this point.
			post.releaseConnection();
		}
	}

	private HttpClient createHttpClient() {
		HttpClient client;
		String username = System.getProperty(ES_USERNAME);
		String password = System.getProperty(ES_PD);
		Boolean isSslEnable = Boolean.parseBoolean(System.getProperty(ES_SSL_ENABLE));
		// Unless both a user and a password are set, a plain client without authentication or a
		// custom truststore is used. The stored password is decoded before use.
		if (username == null || password == null) {
			client = HttpClients.createDefault();
		} else {
			password = Encrypters.decode(password);
			// TLS with a custom truststore is set up only when credentials are present and the SSL
			// flag is "true".
			if (isSslEnable) {
				client = createHttpsClient(username, password);
			} else {
				client = HttpClients.custom().setDefaultCredentialsProvider(initCreadentials(username, password)).build();
			}
		}
		return client;
	}

	/**
	 * 获取HttpClient
	 *
	 * @return HttpClient
	 */
	private CloseableHttpClient createHttpsClient(String username, String password) {
		String path = System.getProperty(ES_CERTIFICATE_PATH);
		if (path == null) {
			throw new KDException("Certificate cann't be null when use SSL/TLS, " + "please config: " + ES_CERTIFICATE_PATH);
		}
		String certificatePwd = System.getProperty(ES_CERTIFICATE_PD);
		if (certificatePwd == null) {
			throw new KDException("Certificate password cann't be null when use SSL/TLS, " + "please config: " + ES_CERTIFICATE_PD);
		}
		// The JKS file at the certificate path is loaded as trust material. With a null trust
		// strategy, server chains are checked against it, together with the default hostname
		// verifier.
		try (InputStream is = new FileInputStream(FilenameUtils.normalize(path))) {
			trustStore.load(is, certificatePwd.toCharArray());
			SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register(HTTPS_SCHEMA, sslsf)
					.register(HTTP_SCHEMA, new PlainConnectionSocketFactory())
					.build();
			// The basic manager holds a single connection, which is why each request releases its
			// connection in a finally block.
			BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
			return HttpClients.custom().setSSLSocketFactory(sslsf)
					.setDefaultCredentialsProvider(initCreadentials(username, password))
					.setConnectionManager(connectionManager)
					.build();
		} catch (Exception e) {
			// Any load or TLS setup error is wrapped in KDException. It surfaces from
			// computeIfAbsent on the first request to that URL.
			throw new KDException(e);
		}
	}

	private CredentialsProvider initCreadentials(String username, String password) {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to whatever host and realm challenge the client.
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		return credentialsProvider;
	}

	/**
	 * Carries the response body together with a flag that sends it down the file-download path.
	 */
	private static class PostResult{
		private boolean download; 	//是否需要下载的方式返回
		private String content;		//返回的数据
		PostResult(boolean download, String content) {
			this.download = download;
			this.content = content;
		}
	}

	private String asJson(HttpEntity resEntity) throws IOException {
		Header respHeader = resEntity.getContentEncoding();
		// Gzip or x-gzip bodies are decompressed by hand. Other bodies are decoded by EntityUtils.
		if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
			InputStream in = gzipEntity.getContent();
			return getContent(in);
		}
		return EntityUtils.toString(resEntity);
	}

	private static String getContent(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			// Lines are joined with no separator, which leaves JSON intact because line breaks
			// there are only whitespace.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				in = null;
			}
		}
		return sb.toString();
	}

}
