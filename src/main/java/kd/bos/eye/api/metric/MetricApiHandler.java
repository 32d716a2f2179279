/*
 * Serves the chart pages and their static files from the classpath under resourcePath. Query and
 * form parameters are merged and each value passes through cleanXSSParam. The request path is cut
 * to the part after the context, and a path with a .. segment or naming no resource gets 404. The
 * index page chosen by the type parameter has its {placeholders} filled by replaceIndex before it
 * is sent.
 */
package kd.bos.eye.api.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.util.StringUtils;

/**
 * 图表页面资源处理
 * 
 */
public class MetricApiHandler extends AbstractHttpHandler {

	private static final String HEADER = "Content-Type";
	private final String resourcePath;
	/**
	 * The request path is cut after the first occurrence of this text.
	 */
	private String context;
	private Map<String, String> variables;	//html中{}替换的变量

	public MetricApiHandler(String context,Map<String, String> variables,String resourcePath) {
		this.resourcePath = resourcePath;
		this.context = context;
		this.variables = variables;
	}

	@Override
	public void handle0(HttpExchange httpExchange) throws IOException {
		URI uri = httpExchange.getRequestURI();

		Map<String, String> params = EyeUriQuery.toMap(httpExchange.getRequestURI().getRawQuery());
		Map<String, String> postValues = ExchangeVueUtils.parsePostParameters(httpExchange);
		// Posted values overwrite query values with the same key.
		params.putAll(postValues);
		//参数进行xss过滤
		Map<String, String> xssParams = new HashMap<>();
		for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry=iterator.next();
			String value = entry.getValue();
			xssParams.put(entry.getKey(), cleanXSSParam(value));
		}
		params = xssParams;
		// type=new makes index_new.html both the default page and the page that gets placeholder
		// substitution.
		boolean isNewIndex = "new".equals(params.get("type"));
		String suffix = isNewIndex ? "/index_new.html" : "/index.html";

		String reqPath = uri.getPath();
		// With context "/metric", the path "/x/metric/app.js" leaves "/app.js". A remainder under
		// three characters such as "/", or a path without the context, falls back to the index
		// page.
		int pos = reqPath.indexOf(context);
		if (pos >= 0) {
			reqPath = reqPath.substring(pos + context.length());
			if(reqPath.length()<3) {
				reqPath = suffix;
			}
		}else {
			reqPath = suffix;
		}

		// Backslashes become slashes and slashes are added at both ends, so "..", "../a" and
		// "a\..\b" all show a "/../" segment and get 404.
		if (("/" + reqPath.replace('\\', '/') + "/").contains("/../")) {
			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
			httpExchange.close();
			return;
		}
		try (InputStream in = MetricApiHandler.class.getResourceAsStream(resourcePath + reqPath)) {
			if (in == null) {
				httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
				httpExchange.close();
				return;
			}

			// Only .js, .css and .html get an explicit content type.
			if (reqPath.endsWith(".js")) {
				httpExchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".css")) {
				httpExchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
			} else if (reqPath.endsWith(".html")) {
				httpExchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
			}
			byte[] response = readBytes(in);
			
			// Only the page matching the current type is rewritten, so /index.html requested with
			// type=new is sent as stored.
			if(reqPath.endsWith(suffix)) {
				response = replaceIndex(response,params);
			}

			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			try (OutputStream os = httpExchange.getResponseBody()) {
				os.write(response);
			}
		}
		httpExchange.close();
	}
	
	/**
	 * The new page gets {chartsReqParam}, the old one {jmxapiUrl} and {title}, and both get
	 * {chartJsonUrl} and {jmxProxyUrl}; missing values become empty strings.
	 */
	private byte[] replaceIndex(byte[] response,Map<String, String> params) {
		boolean isNewIndex = "new".equals(params.get("type"));
		//对index.html的内容进行变量替换
		String text = new String(response, StandardCharsets.UTF_8);
		String httpRootUrl = params.get("baseurl");
		String proxyurl = params.get("proxyurl");
		String chartJsonUrlVar = variables.get("chartJsonUrl");
		String jmxProxyUrl = variables.get("jmxProxyUrl");
		
		// Without proxyurl, the configured chartJsonUrl is used as is; with proxyurl, baseurl plus
		// that path goes through EyeUrlUtils.encodeProxy.
		String chartJsonUrl = StringUtils.isEmpty(proxyurl) ? chartJsonUrlVar : EyeUrlUtils.encodeProxy(httpRootUrl + chartJsonUrlVar, "proxy");
		
		if (isNewIndex) {
			String chartsReqParam = params.get("chartsReqParam");
			text = text.replace("{chartsReqParam}", (null == chartsReqParam ? "" : chartsReqParam));
		} else {
			String title = params.get("title");
			String jmxapiUrl = EyeUrlUtils.encodeProxy0(httpRootUrl + variables.get("jmxapiUrl"), "proxy");
			text = text.replace("{jmxapiUrl}", (null == jmxapiUrl ? "" : jmxapiUrl));
			text = text.replace("{title}", (null == title ? "" : title));
		}
		text = text.replace("{chartJsonUrl}", (null == chartJsonUrl ? "" : chartJsonUrl));
		// When the variable is present, the fixed text "jmxProxy" is written, not the variable's
		// value.
		text = text.replace("{jmxProxyUrl}", (null == jmxProxyUrl ? "" : "jmxProxy"));
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private byte[] readBytes(InputStream in) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			int b;
			// Copies one byte at a time until read returns -1.
			while ((b = in.read()) != -1) {
				bos.write(b);
			}
			bos.flush();
			return bos.toByteArray();
		}
	}

	/**
	 * 过滤xss
	 * @param value
	 * @return
	 */
	@Override
	protected String cleanXSSParam(String value) {
		// Removes each listed word, case-sensitively and in the order shown, then escapes quotes
		// and angle brackets, so <b> becomes &lt;b&gt;. Null or empty input is returned unchanged.
		String cleanValue = value;
        if(StringUtils.isNotEmpty(cleanValue)){
            cleanValue = cleanValue.replaceAll("prompt", "");
            cleanValue = cleanValue.replaceAll("xml", "");
            cleanValue = cleanValue.replaceAll("script", "");
            cleanValue = cleanValue.replaceAll("link", "");
            cleanValue = cleanValue.replaceAll("blink", "");
            cleanValue = cleanValue.replaceAll("style", "");
            cleanValue = cleanValue.replaceAll("iframe", "");
            cleanValue = cleanValue.replaceAll("frame", "");
            cleanValue = cleanValue.replaceAll("frameset", "");
            cleanValue = cleanValue.replaceAll("title", "");
            cleanValue = cleanValue.replaceAll("meta", "");
            cleanValue = cleanValue.replaceAll("applet", "");
            cleanValue = cleanValue.replaceAll("embed", "");
            cleanValue = cleanValue.replaceAll("object", "");
            cleanValue = cleanValue.replaceAll("ilayer", "");
            cleanValue = cleanValue.replaceAll("layer", "");
            cleanValue = cleanValue.replaceAll("base", "");
            cleanValue = cleanValue.replaceAll("bgsound", "");
            cleanValue = cleanValue.replaceAll("'", "&#39;");
            cleanValue = cleanValue.replaceAll("\"", "&quot;");
            cleanValue = cleanValue.replaceAll("<", "&lt;");
            cleanValue = cleanValue.replaceAll(">", "&gt;");
        }
        return cleanValue;
	}

}
