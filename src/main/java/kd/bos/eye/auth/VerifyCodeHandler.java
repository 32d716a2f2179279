/*
 * Serves a login captcha. It renders a MonitorVerifyCode image as JPEG and base64-encodes it into
 * a data URL. The expected text is cached for 1800 seconds under a random login id, and the image
 * and the id are returned together as JSON.
 */
package kd.bos.eye.auth;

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

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.JSONUtils;

import org.apache.commons.codec.binary.Base64;

@Deprecated
public class VerifyCodeHandler implements HttpHandler {

    /**
     * One cache handle is shared by every request this handler serves.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        MonitorVerifyCode vc = new MonitorVerifyCode();
        // BufferedImage转化为Base64格式
        BufferedImage bim = vc.getImage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bim, "JPEG", out);
        String content = Base64.encodeBase64String(out.toByteArray());
        // 此处生成登录ID，登录时将此ID、验证码发送给服务端校验
        String loginId = UUID.randomUUID().toString();
        // 验证码文本以loginId为键存入缓存，失效时间30分钟
        cache.put("monitor_login_verifyCode" + loginId, vc.getText(), 1800);
        Map<String, String> vCode = new HashMap<>();
        vCode.put("verifyCode", "data:image/jpeg;base64," + content);
        vCode.put("loginId", loginId);
        writeResponseJson(exchange, JSONUtils.toString(vCode));
    }

    /**
     * The text is encoded as UTF-8 first, so Content-Length counts bytes, not characters. Closing
     * the exchange finishes the response.
     */
    private void writeResponseJson(HttpExchange exchange, CharSequence result) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.print(result.toString());
        String str = sw.toString();
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        out.close();
        sw.close();
        exchange.close();
    }
}
