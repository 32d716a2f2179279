/*
 * Starts a captcha-protected login attempt by generating a random loginId. When captchas are
 * enabled it draws an image with MonitorVerifyCode and caches its text under a key prefix plus
 * loginId for 30 minutes. It returns the image as a JPEG data URL. The client sends the loginId
 * back with its login request, and LoginApiHandler calls checkVerifyCode to look up and consume
 * the stored text. The reply also carries the ignoreUserPd flag and is sent as application/json
 * with status 200.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * 生成验证码图片，并将验证码写入缓存
 */
public class VerifyCodeHandler implements HttpHandler {
	private static final String MONITOR_VERIFY_CODE_CACHE_KEY = "monitor_login_verifyCode";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			ThreadTruck.put("monitor-requestContext-login", true);
			DistributeSessionableCache cache = SessionStore.get().getCache();
			ApiResponse<Object> response = new ApiResponse<>();
			String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable", "true");
			boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
			// 数据map
			Map<String, Object> vCode = new HashMap<>();
			// 这个id用于放入缓存中
			String loginId = UUID.randomUUID().toString();
			// When disabled, no image or cache entry is created, but a loginId is still returned.
			if (verifyCodeEnable) {
				vCode.put("enable", true);
				MonitorVerifyCode vc = new MonitorVerifyCode();
				BufferedImage bim = vc.getImage();
				//把验证码写入cache
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(bim, "JPEG", out);
				String content = Base64.encodeBase64String(out.toByteArray());
				// Stored with loginId as the field and the captcha text as the value; the key's
				// expiry is 1800 seconds, which is 30 minutes.
				cache.put(MONITOR_VERIFY_CODE_CACHE_KEY + loginId, loginId, vc.getText());
				//过期时间，30分钟
				cache.expireAfter(MONITOR_VERIFY_CODE_CACHE_KEY + loginId, 1800);
				vCode.put("code", "data:image/jpeg;base64," + content);
			} else {
				vCode.put("enable", false);
			}
			// Reads the monitor.login.ignoreUserPd.enable property, default false.
			vCode.put("ignoreUserPd", this.ignoreUserPd());
			vCode.put("loginId", loginId);
			response.setCode(0);
			response.setData(vCode);
			writeResponseJson(exchange, JSONUtils.toString(response));
		} finally {
			ThreadTruck.current().close();
		}
	}

	/**
	 * Returns false for an empty code or loginId, or when nothing is cached for that loginId, for
	 * example after expiry. The entry is removed before comparing, so a wrong answer also uses it
	 * up. The match ignores case: "aB3x" matches a stored "AB3X".
	 */
	public static boolean checkVerifyCode(String code, String loginId) {
		DistributeSessionableCache cache = SessionStore.get().getCache();
		if (StringUtils.isEmpty(code) || StringUtils.isEmpty(loginId)) {
			return false;
		}
		String key = MONITOR_VERIFY_CODE_CACHE_KEY + loginId;
		String verifyCode = (String) cache.get(key, loginId);
		if (StringUtils.isEmpty(verifyCode)) {
			return false;
		}
		cache.remove(key);
		return verifyCode.equalsIgnoreCase(code);
	}

	/**
	 * The StringWriter pass yields the same text as result; it is then encoded as UTF-8 and sent
	 * with status 200 and the exact byte length.
	 */
	private void writeResponseJson(HttpExchange exchange, CharSequence result) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		out.print(result.toString());
		String str = sw.toString();
		byte[] bytes = str.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		//header and response body the length of bytes.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		out.close();
		sw.close();
		exchange.close();
	}

	/**
	 * Parsed with Boolean.parseBoolean, so only "true" in any letter case turns the flag on.
	 */
	private boolean ignoreUserPd() {
		return Boolean.parseBoolean(System.getProperty("monitor.login.ignoreUserPd.enable", "false"));
	}
}
