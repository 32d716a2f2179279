/*
 * Answers every request by redirecting the client to the eye/ page under the home URL that
 * UrlUtils derives from the exchange.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.UrlUtils;

public class HomeHandler implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // 重定向到首页
    String homeUrl = UrlUtils.getHomeUrl(exchange, "") + "eye/";
    ExchangeVueUtils.redirect(exchange, homeUrl);
  }
}
