/*
 * Runs log searches against one or more Elasticsearch services over HTTP and reshapes the results
 * for display. query and count first validate the request and look up the data sources for its
 * number. They then turn the request's start and end times into comma-separated daily index names.
 * When every source shares one service and its credentials, a single search covers all of them;
 * otherwise each source is searched and the hits are merged newest first, or the totals are
 * summed. Each request builds a fresh client that is closed after one POST, and the first client
 * for a URL records the service's major version in a static map that getTotal later reads.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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
import org.apache.http.util.Asserts;
import org.apache.http.util.EntityUtils;

public class LogQueryUtils {

	/**
	 * Field names read from or written into search-response and row JSON; HITS names both the
	 * outer object and the array inside it.
	 */
	public static final String TOTAL = "total";
	public static final String LOGTAGS = "logtags";
	public static final String SOURCE = "_source";
	public static final String HITS = "hits";
	public static final String MESSAGE_2 = "message2";
	public static final String MESSAGE = "message";
	public static final String TIME = "time";
	public static final String LOGID = "logid";
	public static final String ID = "_id";
	public static final String EMPTY_STR = "";
	public static final String AT_TIMESTAMP = "@timestamp";
	public static final String TIMESTAMP = "timestamp";
	/**
	 * ISO-style pattern with a literal Z, so the zone comes from the formatter's time zone rather
	 * than the text; getSimpleDateFormatUTC sets it to UTC.
	 */
	public static final String FORMAT_PARRERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Cache of major service version per service URL, filled by initESServerVersion and read by
	 * getTotal; entries are only added, never removed.
	 */
	private static Map<String, Integer> esServerMap = new HashMap<>(2);

	private static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";
	private static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
	private static final String ES_HTTP_CONNECTION_TIMEOUT = "monitor.es.connection.timeout";
	private static final String ES_HTTP_SOCKET_CONNECTION_TIMEOUT = "monitor.es.socket.connection.timeout";
	private static final String HTTPS_SCHEMA = "https";
	private static final String HTTP_SCHEMA = "http";
	/**
	 * Shared JKS store loaded with a data source's certificate in createHttpsClient; stays null if
	 * the JKS type is unavailable, and createHttpsClient asserts against that.
	 */
	private static KeyStore trustStore;

	static {
		try {
			trustStore = KeyStore.getInstance("jks");
		} catch (KeyStoreException e) {
			trustStore = null;
		}
	}

	/**
	 * Builds the search body from the request itself; checkParams runs before the builder so a
	 * null request or a short time list fails with a KDException.
	 */
	public static String query(LogQueryRequest logQueryRequest) throws IOException {
		checkParams(logQueryRequest, null);
		return query(logQueryRequest, QueryParamBuilder.build(logQueryRequest).builder());
	}

	/**
	 * queryJson is sent unchanged to every target; only the URL differs per source.
	 * getTime().get(0) is the start and get(1) the end, both in FORMAT_PARRERN and read as UTC.
	 */
	public static String query(LogQueryRequest logQueryRequest, String queryJson) throws IOException {
		checkParams(logQueryRequest, queryJson);

		String dataSourceNumber = logQueryRequest.getDatasource();
		List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getDataSourcesByNumber(dataSourceNumber);

		// One combined search is possible when all sources share URL, credentials and certificate
		// settings; their index prefixes are joined into one comma-separated index list.
		if (isSameEsService(logDataSourceInfos)) {

			List<String> indexPrefixes = new ArrayList<>(1);
			for (LogDataSourceInfo info : logDataSourceInfos) {
				indexPrefixes.add(info.getIndex());
			}
			// Relies on the list holding at least one source, since isSameEsService also answers
			// true for an empty list.
			LogDataSourceInfo info0 = logDataSourceInfos.get(0);
			String url = getUrl(info0.getUrl(), getIndices(logQueryRequest.getTime().get(0),
					logQueryRequest.getTime().get(1), indexPrefixes.toArray(new String[0])));
			return excutePost(createHttpClient(info0), url, queryJson);
		}

		// Ends up holding the last source's full response, whose hits array is replaced by the
		// merged list below, so its other fields come from that last response only.
		JSONObject resultJsonObject = new JSONObject();
		int querySize = logQueryRequest.getSize();
		List<JSONObject> dataList = new ArrayList<>(querySize);

		for (LogDataSourceInfo info : logDataSourceInfos) {
			String url = getUrl(info.getUrl(), getIndices(logQueryRequest.getTime().get(0),
					logQueryRequest.getTime().get(1), info.getIndex()));
			String responseJson = excutePost(createHttpClient(info), url, queryJson);
			JSONObject jsonObject = JSONObject.parseObject(responseJson);
			// 数据
			JSONArray arrays = jsonObject.getJSONObject("hits").getJSONArray("hits");
			int arraySize = arrays.size();
			for (int i = 0; i < arraySize; i++) {
				dataList.add(arrays.getJSONObject(i));
			}

			// Trims after each source so the list never grows much beyond querySize; e.g. size 100
			// with 80 hits from one source and 60 from the next gives 140, which is sorted and cut
			// back to the newest 100.
			int dataSize = dataList.size();
			if (dataSize > querySize) {
				//==保持最新的数据给页面== 
				sort(dataList);
				// Removing at index querySize repeatedly drops every element from there on,
				// because each removal shifts the next one into that slot.
				for (int j = querySize; j < dataSize; j++) {
					dataList.remove(querySize);
				}
			}
			resultJsonObject = jsonObject;
		}
		// 只需要返回data
		sort(dataList);
		JSONArray dataJsonArray = new JSONArray();
		dataJsonArray.addAll(dataList);
		resultJsonObject.getJSONObject("hits").put("hits", dataJsonArray);
		return resultJsonObject.toString();
	}

	/**
	 * 日志结果排序，按@timestamp排序
	 * 
	 * @param dataList
	 */
	private static void sort(List<JSONObject> dataList) {

		SimpleDateFormat sdf = getSimpleDateFormat();
		// Orders newest first by comparing d2 to d1; hits lacking @timestamp, or whose value fails
		// to parse, compare as equal to anything.
		dataList.sort(new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				try {
					JSONObject source1 = o1.getJSONObject("_source");
					JSONObject source2 = o2.getJSONObject("_source");
					String timeStr1 = source1.getString("@timestamp");
					String timeStr2 = source2.getString("@timestamp");
					if (timeStr1 == null || timeStr2 == null)
						return 0;
					// Both values go through the same formatter, so the order is right even though
					// this one uses the JVM default zone rather than UTC.
					Date d1 = sdf.parse(timeStr1);
					Date d2 = sdf.parse(timeStr2);
					return d2.compareTo(d1);
				} catch (ParseException e) {
					e.printStackTrace();
					return 0;
				}
			}
		});

	}

	/**
	 * Same validation and query building as query, but only the hit total is returned.
	 */
	public static int count(LogQueryRequest logQueryRequest) throws IOException {
		checkParams(logQueryRequest, null);
		return count(logQueryRequest, QueryParamBuilder.build(logQueryRequest).builder());
	}

	/**
	 * 总数
	 * 
	 * @param logQueryRequest
	 * @param queryJson
	 * @return
	 * @throws IOException
	 */
	public static int count(LogQueryRequest logQueryRequest, String queryJson) throws IOException {
		checkParams(logQueryRequest, queryJson);
		int total = 0;

		String dataSourceNumber = logQueryRequest.getDatasource();
		List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getDataSourcesByNumber(dataSourceNumber);

		// Mirrors query: one request across all prefixes when the services match, otherwise one
		// request per source with the totals added together.
		if (isSameEsService(logDataSourceInfos)) {
			List<String> indexPrefixes = new ArrayList<>(1);
			for (LogDataSourceInfo info : logDataSourceInfos) {
				indexPrefixes.add(info.getIndex());
			}
			LogDataSourceInfo info0 = logDataSourceInfos.get(0);
			String url = getUrl(info0.getUrl(), getIndices(logQueryRequest.getTime().get(0),
					logQueryRequest.getTime().get(1), indexPrefixes.toArray(new String[0])));

			String response = excutePost(createHttpClient(info0), url, queryJson);
			JSONObject js = JSONObject.parseObject(response);
			// The URL is passed so getTotal can use the version cached while the client was
			// created.
			total = getTotal(js, info0.getUrl());
		} else {
			for (LogDataSourceInfo info : logDataSourceInfos) {
				String url = getUrl(info.getUrl(), getIndices(logQueryRequest.getTime().get(0),
						logQueryRequest.getTime().get(1), info.getIndex()));
				String response = excutePost(createHttpClient(info), url, queryJson);
				JSONObject js = JSONObject.parseObject(response);
				total += getTotal(js, info.getUrl());
			}
		}
		return total;
	}

	/**
	 * 重新处理时间格式和日志格式
	 * 
	 * @param responseJson
	 * @return
	 */
	public static JSONArray jsonToDataArray(String responseJson) {
		// 数据部分
		JSONObject resource = JSONObject.parseObject(responseJson);
		// Times are parsed as UTC and reformatted in the JVM default zone as "yyyy-MM-dd
		// HH:mm:ss.SSS" for the page.
		SimpleDateFormat dateFormat = getPageViewSdf();
		SimpleDateFormat simpleDateFormat = getSimpleDateFormatUTC();
		JSONArray ret = new JSONArray();
		JSONArray arrays = resource.getJSONObject(HITS).getJSONArray(HITS);
		int size = arrays.size();
		for (int i = 0; i < size; i++) {
			try {
				// Any failure inside this block, such as a missing _source or a time value that
				// will not parse, skips that hit, so the result can be shorter than the hits
				// array.
				JSONObject hit = arrays.getJSONObject(i);
				JSONObject source = hit.getJSONObject("_source");
				// 判断是否存在logtags属性 ，没有的话增加空值，防止冗余代码中使用logtags.xxx进行内容判断
				JSONObject logtags = source.getJSONObject(LOGTAGS);
				if (logtags == null) {
					// Only a missing logtags object is replaced; a present logtags value is left
					// as it is.
					source.put(LOGTAGS, EMPTY_STR);
				}
				// 对message和message2进行xss清洗
				String message = source.getString(MESSAGE);
				String message2 = source.getString(MESSAGE_2);
				if (!StringUtils.isEmpty(message)) {
					source.put(MESSAGE, cleanXss(message));
				}
				if (!StringUtils.isEmpty(message2)) {
					source.put(MESSAGE_2, cleanXss(message2));
				}
				// 格式化time
				source.put(TIME, dateFormat.format(simpleDateFormat.parse(source.getString(TIME))));
				// Only the edited _source object is returned; the hit's _id and score are dropped.
				ret.add(source);
			} catch (Exception e) {
			}
		}

		return ret;
	}

	public static List<LogObject> jsonToListObject(String responseJson, List<String> columns)
			throws ParseException, IllegalAccessException, InvocationTargetException {
		List<LogObject> logList = new ArrayList<>(8);
		JSONObject js = JSONObject.parseObject(responseJson);
		JSONArray hits = js.getJSONObject(HITS).getJSONArray(HITS);
		if (hits == null || hits.isEmpty()) {
			return logList;
		}
		// Each hit becomes a map of the requested columns plus logid, timestamp and time, which
		// BeanUtils.populate copies into matching LogObject properties.
		for (Object obj : hits) {
			JSONObject hit = (JSONObject) obj;
			JSONObject o = hit.getJSONObject(SOURCE);
			Map<String, Object> log = new HashMap<>();
			log.put(LOGID, hit.get(ID));
			for (String col : columns) {
				// A dotted column such as "logtags.x" reads key x from the nested logtags object
				// and stores it under "x" alone; a missing nested object yields an empty string.
				int pos = col.indexOf('.');
				if (pos < 0) {
					log.put(col, o.get(col));
				} else {
					String key = col.substring(0, pos);
					JSONObject json = o.getJSONObject(key);
					String tagkey = col.substring(pos + 1);
					Object value = json != null ? json.get(tagkey) : EMPTY_STR;
					log.put(tagkey, value);
				}
			}
			// @timestamp must be present in every hit, otherwise toString on null throws.
			log.put(TIMESTAMP, getPageViewSdf().format(getSimpleDateFormatUTC().parse(o.get(AT_TIMESTAMP).toString())));
			LogObject logObj = new LogObject();
			BeanUtils.populate(logObj, log);
			// Requires the columns to include "time" holding a UTC FORMAT_PARRERN string;
			// otherwise parse receives null or bad text and the call fails.
			logObj.setTime(getPageViewSdf().format(getSimpleDateFormatUTC().parse((String) log.get(TIME))));
			logList.add(logObj);
		}
		return logList;
	}

	/**
	 * Replaces quotes, angle brackets and slashes with HTML character references, so a message
	 * like <b> becomes &lt;b&gt;.
	 */
	private static String cleanXss(String message) {
		if (!StringUtils.isEmpty(message)) {
			message = message.replaceAll("'", "&#39;");
			message = message.replaceAll("<", "&lt;");
			message = message.replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;");
			message = message.replaceAll("'", "&#x27;");
			message = message.replaceAll("/", "&#x2f;");
		}
		return message;
	}

	/**
	 * 日志最长查询天数，默认5，取系统属性monitor.log.maxSearchRange
	 * 
	 * @return
	 */
	public static int getMaxRange() {
		// Integer.getInteger returns the default 5 when the system property is absent or not a
		// valid integer.
		return Integer.getInteger("monitor.log.maxSearchRange", 5);
	}

	private static SimpleDateFormat getSimpleDateFormatUTC() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_PARRERN);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat;
	}

	public static SimpleDateFormat getSimpleDateFormat() {
		// Uses the JVM default time zone, unlike getSimpleDateFormatUTC.
		return new SimpleDateFormat(FORMAT_PARRERN);
	}

	public static DateTimeFormatter getDateTimeFormatter() {
		return DateTimeFormatter.ofPattern(FORMAT_PARRERN);
	}

	private static SimpleDateFormat getPageViewSdf() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * queryJson is not inspected; only the request and a time list with at least two entries are
	 * required.
	 */
	private static void checkParams(LogQueryRequest logQueryRequest, String queryJson) {
		if (logQueryRequest == null) {
			throw new KDException("The param logQueryRequest can not be null!");
		}
		List<String> times = logQueryRequest.getTime();
		if (times == null || times.isEmpty()) {
			throw new KDException("The param logQueryRequest.time field can not be Empty!");
		}
		if (times.size() < 2) {
			throw new KDException("The param logQueryRequest.time field error," + "startTime or endTime can not be null!");
		}
	}

	/**
	 * Timeouts come from system properties in milliseconds, defaulting to 300000 each, that is
	 * five minutes to connect and five minutes between reads.
	 */
	private static String excutePost(HttpClient client, String url, String params) throws IOException {
		HttpPost post = new HttpPost(url);
		try {
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(
							Integer.parseInt(System.getProperty(ES_HTTP_CONNECTION_TIMEOUT, "300000")))
					.setSocketTimeout(
							Integer.parseInt(System.getProperty(ES_HTTP_SOCKET_CONNECTION_TIMEOUT, "300000")))
					.build();
			post.setConfig(requestConfig);
			StringEntity se = new StringEntity(params, ContentType.APPLICATION_JSON);
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			// Any status other than 200 is raised as an IOException carrying the status line.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(
						"Can't access elastic, status:" + response.getStatusLine() + ", detail:" + response);
			}
			HttpEntity resEntity = response.getEntity();
			return asJson(resEntity);
		} finally {
			// 同时关闭连接和链接请求
			post.releaseConnection();
			if (client instanceof CloseableHttpClient) {
				((CloseableHttpClient) client).close();
			}
		}
	}

	private static String asJson(HttpEntity resEntity) throws IOException {
		// Gzip bodies are inflated by hand; readLine drops line breaks, which leaves a JSON body
		// still parseable.
		Header respHeader = resEntity.getContentEncoding();
		// http server response body is compressed.
		if (respHeader != null
				&& ("gzip".equalsIgnoreCase(respHeader.getValue())
						|| "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
			StringBuilder sb = new StringBuilder();
			try (InputStream in = gzipEntity.getContent();
					InputStreamReader inputReader = new InputStreamReader(in, StandardCharsets.UTF_8);
					BufferedReader bufferedReader = new BufferedReader(inputReader)) {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
			}
			return sb.toString();
		} else {
			// EntityUtils.toString takes the charset from the entity's content type when one is
			// given.
			return EntityUtils.toString(resEntity);
		}
	}

	/**
	 * A credentials provider is set only when both the getUs and getPp values are non-null, and
	 * the getPp value is passed through Encrypters.decode first. HTTPS is chosen only in that
	 * branch; otherwise a default client is built.
	 */
	private static HttpClient createHttpClient(LogDataSourceInfo logDataSourceInfo) {
		String username = logDataSourceInfo.getUs();
		String password = logDataSourceInfo.getPp();
		Boolean isSslEnable = logDataSourceInfo.isSslEnable();

		HttpClient client;
		if (username != null && password != null) {
			password = Encrypters.decode(password);

			if (isSslEnable) {
				client = createHttpsClient(logDataSourceInfo);
			} else {

				client = HttpClients.custom()
						.setDefaultCredentialsProvider(initCreadentials(username, password)).build();
			}
		} else {
			client = HttpClients.createDefault();
		}

		// 获取ES服务版本
		initESServerVersion(logDataSourceInfo, client);

		return client;
	}

	private static CloseableHttpClient createHttpsClient(LogDataSourceInfo logDataSourceInfo) {
		Asserts.notNull(trustStore, "trustStore");
		String username = logDataSourceInfo.getUs();
		String password = Encrypters.decode(logDataSourceInfo.getPp());
		String path = logDataSourceInfo.getCertificatePath();

		// With no certificate path, the default SSL context is used, which trusts whatever the
		// JVM's default trust material trusts.
		if (StringUtils.isEmpty(path)) {
			try {
				SSLContext sslContext = SSLContexts.createDefault();
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());

				// Both schemes are registered, so the same client also accepts a plain http URL;
				// the basic connection manager holds one connection at a time.
				Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
						.<ConnectionSocketFactory>create().register(HTTPS_SCHEMA, sslsf)
						.register(HTTP_SCHEMA, new PlainConnectionSocketFactory()).build();

				BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
						socketFactoryRegistry);
				CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf)
						.setDefaultCredentialsProvider(initCreadentials(username, password))
						.setConnectionManager(connectionManager).build();

				// 获取ES服务版本
				initESServerVersion(logDataSourceInfo, client);

				return client;
			} catch (Exception e) {
				throw new KDException(e);
			}
		} else {
			String certificatePwd = logDataSourceInfo.getCertificatePP();
			// A certificate path without its password is rejected up front, and the message names
			// the property to configure.
			if (certificatePwd == null) {
				throw new KDException("Certificate password cann't be null when use SSL/TLS, please config: "
						+ ES_CERTIFICATE_PD);
			}
			try (InputStream trustStoreStream = new FileInputStream(FilenameUtils.normalize((path)))) {
				// Loading replaces whatever the shared trustStore held before, so the store only
				// ever reflects the last data source loaded.
				trustStore.load(trustStoreStream, certificatePwd.toCharArray());

				// Passing null as the trust strategy means only certificates chained to entries in
				// the loaded store are accepted.
				SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());

				Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
						.<ConnectionSocketFactory>create().register(HTTPS_SCHEMA, sslsf)
						.register(HTTP_SCHEMA, new PlainConnectionSocketFactory()).build();

				BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
						socketFactoryRegistry);
				CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf)
						.setDefaultCredentialsProvider(initCreadentials(username, password))
						.setConnectionManager(connectionManager).build();

				// 获取ES服务版本
				initESServerVersion(logDataSourceInfo, client);

				return client;
			} catch (Exception e) {
				throw new KDException(e);
			}
		}
	}

	private static CredentialsProvider initCreadentials(String username, String password) {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to any host and realm that challenges the client.
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		return credentialsProvider;
	}

	/**
	 * For each prefix entry, lists one index per calendar day from start to end, formed as prefix
	 * plus yyyy-MM-dd. Prefix entries may themselves hold comma-separated prefixes, and all
	 * results are joined with commas.
	 */
	private static String getIndices(String start, String end, String... indexPrefixs) {
		SimpleDateFormat sdfUTC = getSimpleDateFormatUTC();
		int maxRange = getMaxRange();
		List<String> indices = new ArrayList<>(1);
		for (String indexPrefix : indexPrefixs) {
			Set<String> betweenTime = new TreeSet<>();
			// 最终输出格式
			SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
			String[] indexArr;
			int size = 0;
			try {
				Date startTime = sdfUTC.parse(start);
				Date endTime = sdfUTC.parse(end);
				// Times are parsed as UTC but cut to midnight in a Calendar of the JVM default
				// zone, so day boundaries follow the local zone.
				Calendar sCalendar = Calendar.getInstance();
				sCalendar.setTime(startTime);
				int year = sCalendar.get(Calendar.YEAR);
				int month = sCalendar.get(Calendar.MONTH);
				int day = sCalendar.get(Calendar.DATE);
				sCalendar.set(year, month, day, 0, 0, 0);
				Calendar eCalendar = Calendar.getInstance();
				eCalendar.setTime(endTime);
				year = eCalendar.get(Calendar.YEAR);
				month = eCalendar.get(Calendar.MONTH);
				day = eCalendar.get(Calendar.DATE);
				eCalendar.set(year, month, day, 0, 0, 0);

				String[] split = indexPrefix.trim().split(",");
				// Covers each day before the end day; the end day is added after the loop so a
				// same-day range still yields one index per prefix.
				while (sCalendar.before(eCalendar)) {
					for (String pre : split) {
						betweenTime.add(pre + outFormat.format(sCalendar.getTime()));
					}
					sCalendar.add(Calendar.DAY_OF_YEAR, 1);
				}
				for (String pre : split) {
					betweenTime.add(pre + outFormat.format(eCalendar.getTime()));
				}
				// Caps the count at getMaxRange. With prefix "log-" and a range covering seven
				// days, seven names are collected, and pollLast on the sorted set takes the five
				// greatest, which are the latest five days.
				size = betweenTime.size() > maxRange ? maxRange : betweenTime.size();
				indexArr = new String[size];
				// 从最新的日期开始取，最多取maxRange个索引
				for (int i = 0; i < size; i++) {
					indexArr[i] = ((TreeSet<String>) betweenTime).pollLast();
				}
			} catch (Exception e) {
				// If either time fails to parse, only the unsplit prefix with today's date is
				// used.
				indexArr = new String[] { indexPrefix + outFormat.format(System.currentTimeMillis()) };
			}
			indices.add(String.join(",", indexArr));
		}
		return String.join(",", indices);
	}

	/**
	 * 
	 * @param esUrl
	 * @param indices 逗号分隔的索引名
	 * @return
	 */
	private static String getUrl(String esUrl, String indices) {
		if (StringUtils.isEmpty(esUrl)) {
			throw new NullPointerException("monitor url is null");
		}
		if (!esUrl.endsWith("/")) {
			esUrl = esUrl + "/";
		}
		// ignore_unavailable and allow_no_indices let the search succeed when some daily indices
		// do not exist.
		return esUrl + indices + "/_search?ignore_unavailable=true&allow_no_indices=true";
	}

	/**
	 * 是否存在相同的es
	 *
	 * @param logDataSourceInfos
	 * @return
	 */
	private static boolean isSameEsService(List<LogDataSourceInfo> logDataSourceInfos) {
		// Compares URL, getUs, getPp, certificate path and certificate password of every source
		// against the first; a single source is always the same service.
		int size = logDataSourceInfos.size();
		// 没有Es的信息时，视为相同
		if (size < 1) {
			return true;
		}
		LogDataSourceInfo info0 = logDataSourceInfos.get(0);
		for (int i = 1; i < size; i++) {
			LogDataSourceInfo info = logDataSourceInfos.get(i);
			if (!equals(info0.getUrl(), info.getUrl()) || !equals(info0.getUs(), info.getUs())
					|| !equals(info0.getPp(), info.getPp()) 
					|| !equals(info0.getCertificatePath(), info.getCertificatePath())
					|| !equals(info0.getCertificatePP(), info.getCertificatePP() )) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Falls back to comparing unwrapped values, so Dates match by epoch milliseconds and numbers
	 * by double value; e.g. Integer 5 and Long 5L both become 5.0 and compare equal.
	 */
	private static boolean equals(Object obj1, Object obj2) {
		boolean same = Objects.equals(obj1, obj2);
		if (!same) {
			obj1 = unwrapObjectToCompare(obj1);
			obj2 = unwrapObjectToCompare(obj2);
			same = Objects.equals(obj1, obj2);
		}
		return same;
	}

	private static Object unwrapObjectToCompare(Object obj) {
		if (obj instanceof Date) {
			obj = ((Date) obj).getTime();
		} else if (obj instanceof Number) {
			double v1 = ((Number) obj).doubleValue();
			long v2 = ((Number) obj).longValue();

			return v1;
		}
		return obj;
	}

	/**
	 * 初始化es服务版本
	 *
	 * @param logDataSourceInfo
	 * @param client
	 */
	private static void initESServerVersion(LogDataSourceInfo logDataSourceInfo, HttpClient client) {
		// Only queries the service root when no version is cached for this URL; a failed or
		// non-200 answer leaves it uncached, so the next client retries.
		Integer esServerVersion = esServerMap.get(logDataSourceInfo.getUrl());
		if (esServerVersion == null) {

			// 获取ES服务版本
			HttpGet request = new HttpGet(logDataSourceInfo.getUrl());
			try {
				HttpResponse response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					HttpEntity resEntity = response.getEntity();
					String asJson = asJson(resEntity);
					JSONObject responseJson = JSONObject.parseObject(asJson);
					JSONObject version = responseJson.getJSONObject("version");
					String number = version.getString("number");
					// Keeps the major part of version.number, e.g. "7.10.2" caches 7.
					String[] versions = number.trim().split("\\.");
					esServerMap.put(logDataSourceInfo.getUrl(), Integer.parseInt(versions[0]));
				}
			} catch (Throwable e) {
				return;
			} finally {
				request.releaseConnection();
			}
		}
	}

	/**
	 * Services at version 6 or below return hits.total as a number; later ones return an object
	 * whose value field holds the count.
	 */
	private static int getTotal(JSONObject responseJson, String url) {

		JSONObject hits = responseJson.getJSONObject("hits");
		Integer version = esServerMap.get(url);
		// Without a cached version, the numeric form is tried first and the object form is used if
		// reading a number fails.
		if (version == null) {
			try {
				return hits.getIntValue("total");
			} catch (Exception e) {
				return hits.getJSONObject("total").getIntValue("value");
			}
		}

		if (version.intValue() <= 6) {
			return hits.getIntValue("total");
		} else {
			return hits.getJSONObject("total").getIntValue("value");
		}
	}
}
