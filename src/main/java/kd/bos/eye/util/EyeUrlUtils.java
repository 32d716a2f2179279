package kd.bos.eye.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/********************************
 * Monitor URL handling utils
 */
public class EyeUrlUtils {
	
	private static final String CONTEXT_IERP = "/ierp";
	
	private static final String HTTPS = "https";
	private static final String UTF8 = "UTF-8";
	
	/*******************************
	 * Get home URL
	 * 
	 * @param exchange
	 * @param context appended to the configured URL, if any
	 * @return home URL ending with "/"
	 */
	public static String getHomeUrl(HttpExchange exchange, String context) {
		String url = System.getProperty("monitor.urlcontext");
		if (url == null) {
			url = System.getProperty("monitor.url");
		}
		
		if (url != null) {
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			
			if (context != null) {
				url = url + context;
			}
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			
			return url;
		}
		
		// Get current context
		url = exchange.getRequestURI().getRawPath();
		// Without the added "/", the cut below would drop the "monitor" segment: "/a/monitor"
		// would give "/a/" instead of "/a/monitor/".
		if (url.endsWith("/monitor")) {
			url = url + "/";
		}
		
		// Keeps everything up to and including the last "/", e.g. "/ierp/monitor/index.html" gives
		// "/ierp/monitor/".
		url = url.substring(0, url.lastIndexOf('/') + 1);

		return url;
	}
	
	/*******************************
	 * Get root URL of Monitor, i.e. the part of the request path before "/monitor", prefixed with the host
	 * 
	 * @param exchange
	 * @return
	 */
	public static String getMonitorRootUrl(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		if (url.startsWith(CONTEXT_IERP)) {
			url = url.substring(CONTEXT_IERP.length());
		}
		
		int pos = url.indexOf("/monitor");
		// The path must contain "/monitor": indexOf returns -1 otherwise and substring(0, -1)
		// throws. For example, "/ierp/app/monitor/x" becomes "/app/" and is then prefixed with the
		// host.
		url = url.substring(0, pos) + "/";
		
		// Add host
		return getFullHostUrl(exchange) + url;
	}
	
	public static String getMonitorUriContext(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		if (url.startsWith(CONTEXT_IERP)) {
			return CONTEXT_IERP;
		} else {
			return "";
		}
	}
	
	/**************************
	 * Get full URL string (request) from exchange
	 * 
	 * @param exchange
	 * @return
	 */
	public static String getContext(HttpExchange exchange) {
		// Prefix the url with host and port
		String url = getFullHostUrl(exchange);
		
		// getPath returns the decoded path, unlike getRawPath in getHomeUrl.
		String context = exchange.getRequestURI().getPath();
		if (context.startsWith(CONTEXT_IERP)) {
			context = context.substring(CONTEXT_IERP.length());
		}
		
		return url + context;
	}
	
	/*************************
	 * Full URL to current host
	 * 
	 * @param exchange
	 * @return
	 */
	private static String getFullHostUrl(HttpExchange exchange) {
		// Check system properties
		String url = System.getProperty("monitor.urlcontext");
		// Returned as configured, with no trailing-slash handling.
		if (url != null) {
			return url;
		}
		
		String host = exchange.getRequestHeaders().getFirst("host");
		String context = exchange.getRequestHeaders().getFirst("context");
		String protocol = null;
		String s = exchange.getRequestHeaders().getFirst(HTTPS);
		boolean https = false;

		// An explicit "https" header takes precedence: only "1" selects https, and any other value
		// selects http whatever the protocol.
		if (s != null) {
			https = "1".equals(s);
		} else {
			https = exchange.getProtocol().toLowerCase().contains(HTTPS);
		}

		protocol = https ? HTTPS : "http";
		url = protocol + "://" + host;
		if (context != null) {
			if (context.startsWith("/")) {
				url = url + context;
			} else {
				url = url + "/" + context;
			}
		}
		
		return url;
	}
	
	/*****************************
	 * Encode URI
	 * 
	 * @param url
	 * @return
	 */
	public static String encode(String url) {
		// Every JVM supports UTF-8, so the catch is not reached in practice.
		try {
			return URLEncoder.encode(url, UTF8);
		} catch (UnsupportedEncodingException ex) {
			// Should not go here
			return "";
		}
	}
	
	/***************************
	 * Encode URI and concat with proxy url
	 * 
	 * @param uri
	 * @param proxyurl
	 * @return
	 */
	public static String encodeProxy(String uri, String proxyurl) {
		if (proxyurl == null) {
			return uri;
		}
		
		try {
			String url = URLEncoder.encode(uri, UTF8);
			url = proxyurl + "?url=" + url;
			
			return url;
		} catch (UnsupportedEncodingException ex) {
			// Should not go here
			return "";
		}
	}
	
	/***************************
	 * Same as encodeProxy, but with "0" appended to the proxy url
	 */
	public static String encodeProxy0(String uri, String proxyurl) {
		if (proxyurl == null) {
			return uri;
		}
		
		// For example, "/proxy" becomes "/proxy0?url=...".
		proxyurl = proxyurl + "0";
		
		try {
			String url = URLEncoder.encode(uri, UTF8);
			url = proxyurl + "?url=" + url;
			
			return url;
		} catch (UnsupportedEncodingException ex) {
			// Should not go here
			return "";
		}
	}

}
