/*
 * Returns a base64 public key, obtained from MonitorLoginUtils for the userName request parameter,
 * inside a JSON envelope. A missing or empty userName throws, and the catch turns it into code -1
 * with the exception message. The login-context flag is set inside the try and the ThreadTruck is
 * closed in finally. The reply is then written with status 202.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 获取base64公钥
 */
public class PublicKeyHandler implements HttpHandler {
	public static final PublicKeyHandler instance = new PublicKeyHandler();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ApiResponse<Object> response = new ApiResponse<>();
		try {
			ThreadTruck.put("monitor-requestContext-login", true);
			Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
			// Holds the single publicKey entry.
			Map<String, String> data = new HashMap<>(1);

			String userName = params.get("userName");
			if (StringUtils.isEmpty(userName)) {
				throw new IllegalArgumentException("userName is null");
			}
			data.put("publicKey", MonitorLoginUtils.getBase64PublicKeyByUserName(userName));

			response.setCode(0);
			response.setMsg("success");
			response.setData(data);
		} catch (Exception e) {
			response.setCode(-1);
			response.setMsg("get public key is failed, message: " + e.getMessage());
		} finally {
			ThreadTruck.current().close();
		}
		// Runs after the finally block, so the ThreadTruck is already closed while the reply is
		// written.
		String responseString = JSONUtils.toString(response);
		this.writeJson(responseString, exchange);
	}

	private void writeJson(String str, HttpExchange exchange) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
		exchange.sendResponseHeaders(202, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

}
