package kd.bos.eye;

import java.io.IOException;

import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.util.NetAddressUtils;

public class EyeServerMain
{

	/**
	 * 启动EyeServer, 未配置端口时动态获取可用端口
	 * 
	 * @throws IOException
	 */
	public static void start()
			throws IOException
	{
		String portText = EyeConfig.getEyePort();
		if (portText == null)
		{
			startByDynamicPort();
		}
		else
		{
			int port = Integer.parseInt(portText);
			start(port);
		}

	}

	/**
	 * 动态获取可用端口启动EyeServer
	 *
	 * @throws IOException
	 */
	public static void startByDynamicPort()
			throws IOException
	{
		int max = 20;
		int index = 0;
		int port = 9998;
		while (index++ < max)
		{
			try
			{
				port = NetAddressUtils.getAvailablePort(port + 1);
				start0(port);
			}
			catch (IOException e)
			{
				continue;
			}
			break;
		}
		// 所有尝试均失败时 index 会超过 max
		if (index > max)
		{
			throw new IOException("Can't start EyeServerMain, please config EYE_HTTP_PORT");
		}
		System.setProperty("EYE_HTTP_PORT", String.valueOf(port));
	}

	/**
	 * 指定EyeServer端口启动
	 * 
	 * @param port
	 *            EyeServer WEB页面端口
	 * @throws IOException
	 */
	public static void start(int port)
			throws IOException
	{
		if (port == -1)
		{
			startByDynamicPort();
		}
		else
		{
			start0(port);
		}
	}

	public static void start0(int port)
			throws IOException
	{
		EyeInstaller.install(MonitorHttpServer.getInstance());
	}

}
