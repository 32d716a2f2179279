package kd.bos.eye.api;

import com.sun.net.httpserver.HttpHandler;

/**
 * StatPerfFramework自定义处理器,需要实现该接口
 *
 */
public interface EyeExtendedHandlerHolder {
	String[] getPaths();
	HttpHandler getHandler();

	/**
	 * 限制该 API 在 PC 浏览器中访问
	 * @return
	 */
	default boolean isApiClose() {
		// By default the API may still be accessed from PC browsers.
		return false;
	}
}
