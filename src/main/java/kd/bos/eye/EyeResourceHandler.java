/*
 * Serves static front-end files from the classpath for requests under a context prefix. handle
 * strips the context from the path, redirects the bare context to its slash form and maps "/" to
 * index.html. It then sets a Content-Type for .js, .css and .html and returns the resource bytes
 * collected by readBytes. Missing resources and paths containing a ".." segment get 404, and any
 * exception is returned as a text body.
 */
package kd.bos.eye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.util.ExchangeVueUtils;

public class EyeResourceHandler implements HttpHandler
{

	private static final String HEADER = "Content-Type";
	// 静态资源路径
	private final String path;
	// 上下文路径
	private String context;

	/**
	 * 构造方法
	 * 
	 * @param path
	 * @param context
	 */
	public EyeResourceHandler(String path, String context)
	{
		this.path = path;
		this.context = context;
	}

	/**
	 * 获取输入流的字节数组
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	private byte[] readBytes(InputStream input)
			throws IOException
	{
		// Copies the stream into memory one byte at a time. The finally block closes the caller's
		// stream, so the caller must not reuse it after this returns.
		try (
			ByteArrayOutputStream bos = new ByteArrayOutputStream();)
		{
			for (int b; (b = input.read()) != -1;)
			{
				bos.write(b);
			}
			bos.flush();
			return bos.toByteArray();
		}
		finally
		{
			if (input != null)
			{
				input.close();
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange)
			throws IOException
	{
		OutputStream os = null;
		try
		{

			URI uri = exchange.getRequestURI();
			String reqPath = uri.getPath();
			// Everything up to and including the first occurrence of context is dropped. With
			// context "/eye", "/eye/app.js" becomes "/app.js", while "/eye" becomes "". That empty
			// path fails the slash test below and is redirected to "/eye/".
			int pos = reqPath.indexOf(context);
			reqPath = reqPath.substring(pos + context.length());
			if (!reqPath.startsWith("/"))
			{
				reqPath = uri.getPath() + "/";
				ExchangeVueUtils.redirect(exchange, reqPath);
				return;
			}
			if ("/".equals(reqPath))
			{
				reqPath = "/index.html";
			}
			// Backslashes are treated as separators, and the path is wrapped in slashes so that a
			// ".." at either end is also matched; "/a/../b" gives null here and therefore a 404.
			InputStream in = ("/" + reqPath.replace('\\', '/') + "/").contains("/../") ? null : EyeResourceHandler.class.getResourceAsStream(path + reqPath);
			if (in == null)
			{
				exchange.sendResponseHeaders(404, 0);
				exchange.close();
				return;
			}
			// 资源类型
            if (reqPath.endsWith(".js"))
            {
                exchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
            }
            else if (reqPath.endsWith(".css"))
            {
                exchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
            }
            else if (reqPath.endsWith(".html"))
            {
                exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
            }

			byte[] response = readBytes(in);
			if (reqPath.endsWith("/index.html"))
			{
				String text = new String(response, StandardCharsets.UTF_8);
				response = text.getBytes(StandardCharsets.UTF_8);
			}
			// Successful responses use status 202 with the exact body length, and the error branch
			// below does the same.
			exchange.sendResponseHeaders(202, response.length);
			os = exchange.getResponseBody();
			os.write(response);
		}
		catch (Exception e)
		{
			// The exception message becomes the whole body, sent with a JSON content type.
			byte[] bytes = e.getMessage().getBytes(StandardCharsets.UTF_8);

			exchange.getResponseHeaders().set(HEADER, "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(202, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		finally
		{
			// The body stream is closed only if it was obtained, but the exchange is closed on
			// every path.
			if (os != null)
			{
				os.close();
			}
			exchange.close();
		}
	}
}
