/*
 * Starts the Eye monitoring server on its own. main runs the platform's start-up initialisation in
 * sequence: the Kafka log appender, the monitor database config, each config service registration,
 * writable armor sources, the metric storage hook and the online-session collector. Next, start
 * installs the Eye handlers on the MonitorHttpServer singleton. After that, main installs the
 * platform interfaces, registers the config-broadcast handler and, as its last step, registers
 * this node. start uses a configured port if there is one and otherwise falls back to
 * startByDynamicPort, which probes for free ports and records the chosen one in a system property.
 */
package kd.bos.eye;

import java.io.IOException;

import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.dashboard.metrics.query.sessions.OnlineSessionCollector;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.log.ruleconfig.LoggerRuleMgrService;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.config.broadcast.EyeConfigBroadcastHandler;
import kd.bos.eye.config.broadcast.EyeConfigBroadcastHelper;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.eye.service.EyeServerService;
import kd.bos.logging.logback.KafkaAppender;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.util.NetAddressUtils;

public class EyeServerMain
{

	/**
	 * 独立启动：先做平台启动时做的初始化（监控库、各配置服务、采集器），再启动EyeServer并注册本节点
	 *
	 * @throws IOException
	 */
	public static void main(String[] args)
			throws IOException
	{
		KafkaAppender.install();
		DbConfigManager.initDbConfig();
		UnifiedConfigManager.registerEyeConfigService();
		GovernConfigManager.registerEyeConfigService();
		RpcConfigManager.registerEyeConfigService();
		AlarmConfigManager.registerEyeConfigService();
		LimiterSceneManager.registerEyeConfigService();
		LoggerRuleMgrService.registerEyeConfigService();
		ArmorWritableSourceManager.init();
		MetricSpiServiceLoaderImpl.MetricsStorageConfigHook.registerHook();
		OnlineSessionCollector.start();
		start();
		// 平台在其主web服务上安装的接口
		EyeInstaller.installIerp(MonitorHttpServer.getInstance());
		EyeInstaller.registyHandler(EyeConfigBroadcastHelper.URI, EyeConfigBroadcastHandler::new);
		EyeServerService.registerNode();
	}

	/**
	 * 启动EyeServer, 未配置端口时动态获取可用端口
	 * 
	 * @throws IOException
	 */
	public static void start()
			throws IOException
	{
		// A null value means no port is configured. A non-numeric value makes parseInt throw
		// NumberFormatException to the caller.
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
		// Allows at most 20 attempts. Each attempt searches for a free port above the last one
		// tried, so the first search starts at 9999. If start0 fails, the next search begins just
		// above the port that failed.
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
		// Reached only after a start0 call returned without an exception.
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
		// -1 is treated as "no fixed port" and goes through the same probing as an unconfigured
		// port.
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
		// Installs the Eye handlers onto the shared MonitorHttpServer instance.
		EyeInstaller.install(MonitorHttpServer.getInstance());
	}

}
