/*
 * Registers the monitoring console's HTTP routes on a server object, each path built from a
 * context prefix plus a fixed suffix. The install entry points add "/monitor" to that prefix and
 * call install0. install0 binds every route through addHandler, then records the server under its
 * prefix in multiServerMap so that registyHandler can later add more routes to every server
 * installed so far. addHandler wraps each handler supplier in a thin handler that builds the real
 * handler on its first request and caches it by full path in handlerMap, then binds the wrapper
 * according to the server's type. The static block prepares the Jolokia handler for the JMX API
 * route before any install call can run.
 */
package kd.bos.eye.httpserver;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.EyeResourceHandler;
import kd.bos.eye.api.alarm.AlarmConfigHandler;
import kd.bos.eye.api.alarm.AlarmRecordHandler;
import kd.bos.eye.api.algox.AlgoXNodeCheckHandler;
import kd.bos.eye.api.algox.FlinkProxyApiHandler;
import kd.bos.eye.api.algox.FlinkResourceHandler;
import kd.bos.eye.api.apicall.APICallDetailHandler;
import kd.bos.eye.api.apicall.APICallHandler;
import kd.bos.eye.api.apicall.APIDescConfigHandler;
import kd.bos.eye.api.appha.handler.AppHealthCheckHandler;
import kd.bos.eye.api.appha.handler.AppHealthQueryHandler;
import kd.bos.eye.api.appha.handler.AppNamesHandler;
import kd.bos.eye.api.appha.handler.ExceptionDetailsHandler;
import kd.bos.eye.api.appha.handler.ExceptionQueryHandler;
import kd.bos.eye.api.appha.handler.HealthIndicatorConfigHandler;
import kd.bos.eye.api.appha.handler.LoadBalanceReporterHandler;
import kd.bos.eye.api.appha.handler.LoadForwardHandler;
import kd.bos.eye.api.appinfo.AppInfoApiHandler;
import kd.bos.eye.api.armor.APILinkHandler;
import kd.bos.eye.api.armor.DegradeHandler;
import kd.bos.eye.api.armor.FlowHandler;
import kd.bos.eye.api.config.DbConfigHandler;
import kd.bos.eye.api.config.GovernConfigHandler;
import kd.bos.eye.api.config.RpcConfigHandler;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.dashboard.DeleteDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardHandler;
import kd.bos.eye.api.dashboard.QueryDashboardRelationHandler;
import kd.bos.eye.api.dashboard.SaveDashboardHandler;
import kd.bos.eye.api.dashboard.SaveDashboardRelationHandler;
import kd.bos.eye.api.dashboard.metrics.MetricsConfigHandler;
import kd.bos.eye.api.dashboard.metrics.QueryMetricsHandler;
import kd.bos.eye.api.dashboard.widgets.DeleteWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.QueryWidgetsHandler;
import kd.bos.eye.api.dashboard.widgets.SaveWidgetsHandler;
import kd.bos.eye.api.datasource.DataSourceApiHandler;
import kd.bos.eye.api.dbmonitor.handler.DataBaseManageHandler;
import kd.bos.eye.api.dbmonitor.handler.ExplainHandler;
import kd.bos.eye.api.dbmonitor.handler.ProcessListHandler;
import kd.bos.eye.api.dbmonitor.handler.SqlKillHandler;
import kd.bos.eye.api.dlock.DLockApiHandler;
import kd.bos.eye.api.dtx.service.AccountInfoHandler;
import kd.bos.eye.api.dtx.service.DateRangeHandler;
import kd.bos.eye.api.dtx.service.NoSuccessInfosHandler;
import kd.bos.eye.api.dtx.service.SceneInfosHandler;
import kd.bos.eye.api.dtx.service.SearchLogHandler;
import kd.bos.eye.api.dtx.service.TenantInfosHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.DeleteLockedBusinessInfoHandler;
import kd.bos.eye.api.dtx.service.lockedBusiness.LockedBusinessHandler;
import kd.bos.eye.api.dtx.service.methodparams.MethodParamsHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryNotRepairHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryOverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistorySceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.history.HistoryTenantViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.OverViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.SceneViewHandler;
import kd.bos.eye.api.dtx.service.reporter.realtime.TenantViewHandler;
import kd.bos.eye.api.eventdata.EventDataHandler;
import kd.bos.eye.api.filemanager.FileServiceMonitorHandler;
import kd.bos.eye.api.flamegraphs.FlameConfigHandler;
import kd.bos.eye.api.flamegraphs.FlameGraphHandler;
import kd.bos.eye.api.healthcheck.HeartBeatHandler;
import kd.bos.eye.api.healthcheck.spi.ClusterHealthCheckHandler;
import kd.bos.eye.api.home.ServiceInstTopologyHandler;
import kd.bos.eye.api.home.TopoDetailHandler;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.home.TopoInvokeDetailHandler;
import kd.bos.eye.api.home.TopologyHandler;
import kd.bos.eye.api.jmx.JmxHandler;
import kd.bos.eye.api.jmx.chart.ChartJsonHandler;
import kd.bos.eye.api.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.eye.api.limiter.LimiterSceneHandler;
import kd.bos.eye.api.localcache.LocalCacheClearHandler;
import kd.bos.eye.api.localcache.LocalCacheInfoApiHandler;
import kd.bos.eye.api.log.LogDatasourceHandler;
import kd.bos.eye.api.log.LogDiscardCountHandler;
import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.eye.api.log.QueryLogHandler;
import kd.bos.eye.api.log.SlowQueryHandler;
import kd.bos.eye.api.log.ruleconfig.LogRuleConfigHandler;
import kd.bos.eye.api.loghealth.service.ConfigCompleteCheckHandeler;
import kd.bos.eye.api.loghealth.service.ESHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.ESSampleHandler;
import kd.bos.eye.api.loghealth.service.KafkaHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.KafkaSampleHandler;
import kd.bos.eye.api.loghealth.service.LogChainCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashHealthCheckHandler;
import kd.bos.eye.api.loghealth.service.LogstashSampleHandler;
import kd.bos.eye.api.login.LoginApiHandler;
import kd.bos.eye.api.login.LoginoutApiHandler;
import kd.bos.eye.api.login.PublicKeyHandler;
import kd.bos.eye.api.login.TokenHandler;
import kd.bos.eye.api.login.UserinfoApiHandler;
import kd.bos.eye.api.login.VerifyCodeHandler;
import kd.bos.eye.api.memobj.MemObjInfoApiHandler;
import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.api.mservice.MServiceCataLogHandler;
import kd.bos.eye.api.mservice.MServiceInfoHandler;
import kd.bos.eye.api.oplog.add.AddOpDataHandler;
import kd.bos.eye.api.oplog.service.OpLogHandler;
import kd.bos.eye.api.permission.CheckpermissionApiHandler;
import kd.bos.eye.api.permission.RoleHandler;
import kd.bos.eye.api.permission.SecondAuthHandler;
import kd.bos.eye.api.permission.UserHandler;
import kd.bos.eye.api.pktemptable.PKTempTableHandler;
import kd.bos.eye.api.pmm.PmmLoginHandler;
import kd.bos.eye.api.prometheus.ClusterMetricsHandler;
import kd.bos.eye.api.prometheus.MetricsHandler;
import kd.bos.eye.api.redis.RedisMrgHandler;
import kd.bos.eye.api.sso.SsoLoginApiHandler;
import kd.bos.eye.api.sso.components.DBListApiHandler;
import kd.bos.eye.api.sso.components.MiddlewareListApiHandler;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuthHandler;
import kd.bos.eye.api.sysprop.SystemPropApiHandler;
import kd.bos.eye.api.temptable.TempTableHandler;
import kd.bos.eye.api.tenantresource.AccountsListHandler;
import kd.bos.eye.api.tenantresource.DefaultResourceQueueHandler;
import kd.bos.eye.api.tenantresource.DefaultTenantConfigHandler;
import kd.bos.eye.api.tenantresource.ResourcesListHandler;
import kd.bos.eye.api.tenantresource.ResourcesMetricsHandler;
import kd.bos.eye.api.tenantresource.TenantConfigHandler;
import kd.bos.eye.api.tenantresource.TenantConfigSaveHandler;
import kd.bos.eye.api.tenantresource.TenantMetricsHandler;
import kd.bos.eye.api.thirdauth.ThirdAuthHandler;
import kd.bos.eye.api.thread.NewRemoteThreadHandler;
import kd.bos.eye.api.thread.NewThreadDumpHandler;
import kd.bos.eye.api.thread.NewThreadDumpProxyHandler;
import kd.bos.eye.api.thread.ShowThreadDumpInfo;
import kd.bos.eye.api.thread.ThreadDumpApiHandler;
import kd.bos.eye.api.thread.ThreadDumpOutHandler;
import kd.bos.eye.api.thread.ThreadMonitor;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutHandler;
import kd.bos.eye.api.thread.timeout.service.ThreadTimeoutServiceHandler;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHandler;
import kd.bos.eye.api.threadpool.ThreadPoolInfoProxyHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetHandler;
import kd.bos.eye.api.threadpool.ThreadPoolSetProxyHandler;
import kd.bos.eye.api.threadpool.ThreadPoolTaskHandler;
import kd.bos.eye.api.top.TopHandler;
import kd.bos.eye.api.trace.TraceHandler;
import kd.bos.eye.api.trace.TraceHandlerV2;
import kd.bos.eye.api.trace.TraceJsonHandler;
import kd.bos.eye.api.trace.TraceListHandler;
import kd.bos.eye.api.trace.TraceResourceHandler;
import kd.bos.eye.api.trace.TraceServiceHandler;
import kd.bos.eye.api.trace.TraceSpanHandler;
import kd.bos.eye.api.trace.WebPortHandler;
import kd.bos.eye.api.unifiedmetrics.handler.GraphDictionaryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.MetricQueryHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetaMetricsHandler;
import kd.bos.eye.api.unifiedmetrics.handler.UnifiedMetricInfoHandler;
import kd.bos.eye.api.xcache.XCacheMrgHandler;
import kd.bos.eye.proxy.EyeJmxProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler2;
import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.util.EnvUtils;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor模块管理平台 安装器
 */
public class EyeInstaller {


	/**
	 * Suffix placed after the caller's prefix by every install overload, so all routes from
	 * install0 live under ".../monitor"; installIerp does not use it.
	 */
	private static final String MONITOR = "/monitor";

	/**
	 * Read once at class load through Boolean.getBoolean, so it is true only when the system
	 * property "monitor.api.close" equals "true" in any letter case; any other value, or no
	 * property, leaves it false. When true, install0 skips the third-party login routes and the
	 * thread dump print route. Changing the property after class load has no effect.
	 */
	private static final  boolean enableCloseApi = Boolean.getBoolean("monitor.api.close");
	private static final Logger log = LoggerFactory.getLogger(EyeInstaller.class);

	/**
	 * Maps each full prefix (already ending in "/monitor") to the servers installed under it, and
	 * registyHandler walks it to add routes later. ArrayListMultimap keeps duplicate pairs, so
	 * installing the same server twice under one prefix records it twice, and registyHandler then
	 * binds its path on that server twice. The multimap is not thread-safe by itself; every method
	 * here that reads or writes it is static synchronized, so all access happens under the class
	 * lock.
	 */
	private static final Multimap<String, Object> multiServerMap = ArrayListMultimap.create();

	//Jolokia的httphandler
	private static JolokiaHttpHandler jolokiaHttpHandler;
	
	/**
	 * Route binder for server objects that are neither EyeHttpServer nor MonitorHttpServer;
	 * addHandler asks it for an extension by name on each call.
	 */
	private static final ExtensionFactory<HttpServerHandler> httpServerFactory = ExtensionFactory.getExtensionFacotry(HttpServerHandler.class);
	/**
	 * Caches the real handler for each full route path, shared by all servers. Request threads
	 * fill it lazily through computeIfAbsent, and a ConcurrentHashMap runs that atomically, so
	 * concurrent first requests to one path still build at most one handler. It is assigned after
	 * the try block, so it is set even when Jolokia setup fails.
	 */
	private static final Map<String, HttpHandler> handlerMap;

    static {
        // Any exception while preparing Jolokia is logged and swallowed, so class loading still
        // completes and the other routes can be installed even without a working JMX handler.
        try {

			EnvUtils.isRunningInsideContainer();
        	// Reuses the handler MonitorInstaller already holds when there is one, so both
        	// installers serve JMX through one Jolokia instance. A new handler is built below only
        	// when that field is null.
        	jolokiaHttpHandler = MonitorInstaller.jolokiaHttpHandler;
        	if (jolokiaHttpHandler == null){
				// Jolokia's Configuration takes alternating key and value arguments, so the list
				// holds four pairs: agent context "/jmx", the restriction policy location, agent
				// id "eye", and discovery set to "false". The capacity of 4 is only an initial
				// size; the list grows to eight elements. Each key must stay directly in front of
				// its value.
				List<Object> list = new ArrayList<>(4);
				list.add(ConfigKey.AGENT_CONTEXT);
				list.add("/jmx");
				list.add(ConfigKey.POLICY_LOCATION);
				// The policy location is the URL string of a classpath resource; the name starts
				// with "/", so it is resolved from the classpath root. If getResource returns
				// null, the toString call throws, and the catch below logs it.
				list.add(EyeInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
				list.add(ConfigKey.AGENT_ID);
				list.add("eye");
				list.add(ConfigKey.DISCOVERY_ENABLED);
				list.add("false");
				// toArray turns the list into the flat key/value array that the Configuration
				// constructor reads pair by pair.
				Configuration configuration = new Configuration(list.toArray());

				jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
				// The handler is started once, at class load, and only when it was created here;
				// an instance reused from MonitorInstaller is left as MonitorInstaller set it up.
				jolokiaHttpHandler.start(false);
			}

        } catch (Exception ex) {
            log.error("jolokiaHttpHandler realtime monitor start error", ex);
        }
		handlerMap = new ConcurrentHashMap<>(8);
    }


	/**
	 * Uses the bare "/monitor" prefix, so the login route, for example, becomes
	 * "/monitor/eye/login" and the server is recorded under "/monitor".
	 */
	public static void install(ServletContextHandler server) throws IOException {
		install0(server, MONITOR);
	}

	/**
	 * The caller's prefix goes in front of "/monitor": with contextPath "/ierp" the login route
	 * becomes "/ierp/monitor/eye/login", and the server is recorded under "/ierp/monitor".
	 * contextPath is joined exactly as given, so a value ending in "/" yields paths with a double
	 * slash.
	 */
	public static void install(ServletContextHandler server, String contextPath) throws IOException {
		install0(server, contextPath + MONITOR);
	}

	/**
	 * Same as the Jetty overload but accepts any object; addHandler later picks how to bind each
	 * route from the object's runtime type.
	 */
	public static void install(Object server) throws IOException {
		install0(server, MONITOR);
	}
	
	/**
	 * Binds only the trace log query route, with an empty prefix and no "/monitor", so the path is
	 * exactly "/cbs/api/log/querylogbytrace".
	 */
	public static void installIerp(Object server) throws IOException {
		installIerp0(server, "");
	}

	/**
	 * The server is not recorded in multiServerMap here, so registyHandler never adds routes to a
	 * server that was set up only through this method. The method is synchronized on the class,
	 * like install0 and registyHandler, so these registrations never interleave.
	 */
	public static synchronized void installIerp0(Object server, String contextPath) {
		// 根据traceid查询日志
		addHandler(server, contextPath + "/cbs/api/log/querylogbytrace",QueryLogHandler::new);
	}
	
	private static synchronized void install0(Object server, String contextPath) {

		// 多组织资源隔离参数配置
		addHandler(server, contextPath + "/eye/multitenant/getConfig", TenantConfigHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveManualConfig", TenantConfigSaveHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveDefaultConfig", DefaultTenantConfigHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/saveDefaultQueue", DefaultResourceQueueHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/resources", ResourcesListHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/resourcesMetrics", ResourcesMetricsHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/tenantMetrics", TenantMetricsHandler::new);
		addHandler(server, contextPath + "/eye/multitenant/accounts", AccountsListHandler::new);

		// Three proxy routes share one class and differ only in constructor flags; each path
		// builds its own instance on its first request.
		addHandler(server, contextPath + "/eye/proxy", () -> new EyeProxyHandler(true));
		addHandler(server, contextPath + "/eye/proxy1", () -> new EyeProxyHandler(true, true));
		addHandler(server, contextPath + "/eye/proxy0", () -> new EyeProxyHandler(false));
		// This path is built again below as jmxProxyUrl and handed to MetricApiHandler, so the two
		// strings must stay identical for the metric pages to reach this route.
		addHandler(server, contextPath + "/eye/jmxProxy", () -> new EyeJmxProxyHandler(false));
		addHandler(server, contextPath + "/eye/proxy2/*",EyeProxyHandler2::new);
		
		// Both slash forms use TokenHandler::new, so each path gets its own TokenHandler instance
		// in handlerMap.
		addHandler(server, contextPath + "/eye/hasToken/", TokenHandler::new);
		addHandler(server, contextPath + "/eye/hasToken", TokenHandler::new);
		// The supplier returns the existing PublicKeyHandler.instance, so both paths cache the
		// same object and no new handler is constructed. Login, logout, user info and the auth
		// routes below use the same pattern.
		addHandler(server, contextPath + "/eye/getPublicKey/", () -> PublicKeyHandler.instance);
		addHandler(server, contextPath + "/eye/getPublicKey", () -> PublicKeyHandler.instance);
		
		
		// The console pages pass "/bos-eye" and the route base contextPath + "/eye" to
		// EyeResourceHandler. The base comes from the contextPath of the install0 call that bound
		// the route, so servers installed under different prefixes get different bases.
		addHandler(server, contextPath + "/eye/",
				() -> new EyeResourceHandler("/bos-eye", contextPath + "/eye"));
		addHandler(server, contextPath + "/eye/*", () -> new EyeResourceHandler("/bos-eye", contextPath + "/eye"));
		
		// 登录
		addHandler(server, contextPath + "/eye/login/", () -> LoginApiHandler.instance);
		// One shared instance serves all four login and logout paths on every installed server.
		addHandler(server, contextPath + "/eye/login", () ->  LoginApiHandler.instance);
		addHandler(server, contextPath + "/eye/loginout/", () -> LoginoutApiHandler.instance);
		addHandler(server, contextPath + "/eye/loginout", () ->  LoginoutApiHandler.instance);
		addHandler(server, contextPath + "/eye/verifyCode", VerifyCodeHandler::new);
		
		// 实例/ 服务信息
		addHandler(server, contextPath + "/eye/home/", AppInfoApiHandler::new);
		addHandler(server, contextPath + "/eye/home", AppInfoApiHandler::new);
		
		//Dump 信息
		addHandler(server, contextPath + "/goldeye/threaddump/", ThreadDumpApiHandler::new);
		// The thread dump handler is bound here under "/goldeye/threaddump" and again later under
		// "/eye/threaddump"; those four paths each hold a separate instance.
		addHandler(server, contextPath + "/goldeye/threaddump", ThreadDumpApiHandler::new);
		
		// 系统信息
		addHandler(server, contextPath + "/goldeye/systemproperties/", SystemPropApiHandler::new);
		addHandler(server, contextPath + "/goldeye/systemproperties", SystemPropApiHandler::new);

		// 本地缓存
		addHandler(server, contextPath + "/goldeye/localcacheinfo/", LocalCacheInfoApiHandler::new);
		addHandler(server, contextPath + "/goldeye/localcacheinfo", LocalCacheInfoApiHandler::new);
		addHandler(server, contextPath + "/eye/clearAllLocalCache", LocalCacheClearHandler::new);
		
		// 数据库连接池
		addHandler(server, contextPath + "/goldeye/datasource/", DataSourceApiHandler::new);
		addHandler(server, contextPath + "/goldeye/datasource", DataSourceApiHandler::new);

		// 内存对象信息
		addHandler(server, contextPath + "/goldeye/meminfo/", MemObjInfoApiHandler::new);
		addHandler(server, contextPath + "/goldeye/meminfo", MemObjInfoApiHandler::new);

		// TopHandler is bound again at "/goldeye/topCommandToCluster". handlerMap is keyed by
		// path, so that route gets an instance separate from this one.
		addHandler(server, contextPath + "/goldeye/topCommand", TopHandler::new);
		
		//db pk临时表数据
		addHandler(server, contextPath + "/goldeye/pktemptable", PKTempTableHandler::new);
		addHandler(server, contextPath + "/goldeye/pktemptable/", PKTempTableHandler::new);
		
		//algoX问题定位相关
		addHandler(server, contextPath + "/goldeye/algoXNodeCheck", AlgoXNodeCheckHandler::new);
		// The algox page routes pass "/bos-eye/flink" and the route base contextPath +
		// "/eye/algox", following the same pattern as the console pages above.
		addHandler(server, contextPath + "/eye/algox", () -> new FlinkResourceHandler("/bos-eye/flink", contextPath + "/eye/algox"));
		addHandler(server, contextPath + "/eye/algox/*", () -> new FlinkResourceHandler("/bos-eye/flink", contextPath + "/eye/algox"));
		addHandler(server, contextPath + "/goldeye/algoxfp/", FlinkProxyApiHandler::new);
		addHandler(server, contextPath + "/goldeye/algoxfp/*", FlinkProxyApiHandler::new);
		
		
		//log查询
		addHandler(server, contextPath + "/eye/logQuery/", LogQueryHandler::new);
		addHandler(server, contextPath + "/eye/logQuery", LogQueryHandler::new);
		
		//log配置
		addHandler(server, contextPath + "/eye/log/ruleConfig/", LogRuleConfigHandler::new);
		addHandler(server, contextPath + "/eye/log/ruleConfig", LogRuleConfigHandler::new);
		
		//log datasource查询
		addHandler(server, contextPath + "/eye/queryLogDatasource", LogDatasourceHandler::new);
		
		//线程dump查询
		addHandler(server, contextPath + "/eye/newthreaddumpproxy", NewThreadDumpProxyHandler::new);
		addHandler(server, contextPath + "/eye/newthreaddump", NewThreadDumpHandler::new);
		addHandler(server, contextPath + "/eye/newremotethreaddump", NewRemoteThreadHandler::new);
		addHandler(server, contextPath + "/eye/ShowThreadDumpInfo", ShowThreadDumpInfo::new);
		addHandler(server, contextPath + "/eye/threadTimeoutHandler", ThreadTimeoutHandler::new);
		addHandler(server, contextPath + "/eye/threadTimeoutService", ThreadTimeoutServiceHandler::new);

		//get jmx
		addHandler(server, contextPath + "/eye/threadmonitor", ThreadMonitor::new);
		// JmxHandler serves both "/eye/metrics" and "/eye/pigeon/metrics" as two separate
		// instances.
		addHandler(server, contextPath + "/eye/metrics", JmxHandler::new);
		addHandler(server, contextPath + "/eye/pigeon/metrics", JmxHandler::new);
		addHandler(server, contextPath + "/goldeye/topCommandToCluster", TopHandler::new);
		
		//alarm 相关配置
		addHandler(server, contextPath + "/eye/alarm/record/*", AlarmRecordHandler::new);
		addHandler(server, contextPath + "/eye/alarm/record", AlarmRecordHandler::new);
		addHandler(server, contextPath + "/eye/alarm/config/*", AlarmConfigHandler::new);
		addHandler(server, contextPath + "/eye/alarm/config", AlarmConfigHandler::new);
		
		// Redis
		addHandler(server, contextPath + "/eye/redis/", RedisMrgHandler::new);
		addHandler(server, contextPath + "/eye/redis", RedisMrgHandler::new);
		
		// XCache
		addHandler(server, contextPath + "/eye/xcache/", XCacheMrgHandler::new);
		addHandler(server, contextPath + "/eye/xcache", XCacheMrgHandler::new);
		
		//日志链检测
		addHandler(server, contextPath + "/eye/logChainCheck", LogChainCheckHandler::new);
		addHandler(server, contextPath + "/eye/logChainCheck/", LogChainCheckHandler::new);
		
		addHandler(server, contextPath + "/eye/configCompleteCheck", ConfigCompleteCheckHandeler::new);
		addHandler(server, contextPath + "/eye/configCompleteCheck/", ConfigCompleteCheckHandeler::new);
		
		addHandler(server, contextPath + "/eye/kafkaHealthCheck", KafkaHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/kafkaHealthCheck/", KafkaHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/kafkaSample", KafkaSampleHandler::new);
		addHandler(server, contextPath + "/eye/kafkaSample/", KafkaSampleHandler::new);
		
		addHandler(server, contextPath + "/eye/esHealthCheck", ESHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/esHealthCheck/", ESHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/esSample", ESSampleHandler::new);
		addHandler(server, contextPath + "/eye/esSample/", ESSampleHandler::new);
		
		addHandler(server, contextPath + "/eye/logstashHealthCheck", LogstashHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/logstashHealthCheck/", LogstashHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/logstashSample", LogstashSampleHandler::new);
		addHandler(server, contextPath + "/eye/logstashSample/", LogstashSampleHandler::new);
		
		//日志丢失统计
		addHandler(server, contextPath + "/eye/logDiscardCount", LogDiscardCountHandler::new);
		addHandler(server, contextPath + "/eye/logDiscardCount/", LogDiscardCountHandler::new);
		
		//SQL统计
		addHandler(server, contextPath + "/eye/slowQuery/", SlowQueryHandler::new);
		addHandler(server, contextPath + "/eye/slowQuery", SlowQueryHandler::new);
		
		//ProcessListQuery
		addHandler(server, contextPath + "/eye/dbmonitor/processListQuery", ProcessListHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/processListQuery/", ProcessListHandler::new);
		
		//ExplainSQL
		addHandler(server, contextPath + "/eye/dbmonitor/explainSQL", ExplainHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/explainSQL/", ExplainHandler::new);
		
		//killSQL
		addHandler(server, contextPath + "/eye/dbmonitor/killSQL", SqlKillHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/killSQL/", SqlKillHandler::new);
		
		//拓扑分析
		addHandler(server, contextPath + "/eye/topoAnalyse", TopoHandler::new);
		//获取api
		addHandler(server, contextPath + "/eye/topoAnalyse/queryApi", TopoDetailHandler::new);
		//获取api关联调用表，及调用指标
		addHandler(server, contextPath + "/eye/topoAnalyse/queryInvokeDetail", TopoInvokeDetailHandler::new);

		// 火焰图
		addHandler(server, contextPath + "/goldeye/flame/graph/*", FlameGraphHandler::new);
		addHandler(server, contextPath + "/goldeye/flame/graph", FlameGraphHandler::new);
		addHandler(server, contextPath + "/goldeye/flame/config/*", FlameConfigHandler::new);
		addHandler(server, contextPath + "/goldeye/flame/config", FlameConfigHandler::new);

		//new trace
		addHandler(server, contextPath + "/eye/trace/v2", TraceHandlerV2::new);

		//trace
		addHandler(server, contextPath + "/eye/tc/traces/*", () -> new TraceHandler("/bos-eye/trd/trace"));
		addHandler(server, contextPath + "/eye/tc/api/v1/trace/*", TraceJsonHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/services", TraceServiceHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/spans", TraceSpanHandler::new);
		addHandler(server, contextPath + "/eye/tc/api/v1/traces", TraceListHandler::new);


		//api接口监控
		addHandler(server, contextPath + "/eye/apiCall", APICallHandler::new);
		addHandler(server, contextPath + "/eye/apiCall/", APICallHandler::new);
		addHandler(server, contextPath + "/eye/apiAction", APIDescConfigHandler::new);
		addHandler(server, contextPath + "/eye/apiCallDetail", APICallDetailHandler::new);
		addHandler(server, contextPath + "/eye/apiCallDetail/", APICallDetailHandler::new);

		//apilink api资源流向
		addHandler(server, contextPath + "/eye/armor/getApiLinkData", APILinkHandler::new);

		addHandler(server, contextPath + "/eye/armor/flow", FlowHandler::new);
		addHandler(server, contextPath + "/eye/armor/degrade", DegradeHandler::new);
		addHandler(server, contextPath + "/eye/config/rpcConfig", RpcConfigHandler::new);
		//接口限流
		addHandler(server, contextPath + "/eye/ratelimiter/*", LimiterSceneHandler::new);
		addHandler(server, contextPath + "/eye/ratelimiter", LimiterSceneHandler::new);
		//分析事件
		addHandler(server, contextPath + "/eye/eventdata/", EventDataHandler::new);
		addHandler(server, contextPath + "/eye/eventdata", EventDataHandler::new);

		//仪表盘
		addHandler(server, contextPath + "/eye/dashboard/queryDashboard", QueryDashboardHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/saveDashboard", SaveDashboardHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/deleteDashboard", DeleteDashboardHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/metrics", MetricsConfigHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/queryMetrics", QueryMetricsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/saveWidgets",SaveWidgetsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/queryWidgets", QueryWidgetsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/deleteWidgets", DeleteWidgetsHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/queryRelation", QueryDashboardRelationHandler::new);
		addHandler(server, contextPath + "/eye/dashboard/editRelation", SaveDashboardRelationHandler::new);

		//用户相关
		addHandler(server, contextPath + "/eye/user/info/", () -> UserinfoApiHandler.instance);
		addHandler(server, contextPath + "/eye/user/info", () -> UserinfoApiHandler.instance);

		addHandler(server, contextPath + "/eye/appHealthCheck", AppHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/appHealthCheck/", AppHealthCheckHandler::new);
		addHandler(server, contextPath + "/eye/appHealthQuery", AppHealthQueryHandler::new);
		addHandler(server, contextPath + "/eye/appHealthQuery/", AppHealthQueryHandler::new);
		addHandler(server, contextPath + "/eye/appNames", AppNamesHandler::new);
		addHandler(server, contextPath + "/eye/appNames/", AppNamesHandler::new);
		addHandler(server, contextPath + "/eye/nodeExceptionInfo", ExceptionQueryHandler::new);
		addHandler(server, contextPath + "/eye/nodeExceptionInfo/", ExceptionQueryHandler::new);
		addHandler(server, contextPath + "/eye/exceptionDatails", ExceptionDetailsHandler::new);
		addHandler(server, contextPath + "/eye/exceptionDatails/", ExceptionDetailsHandler::new);
		addHandler(server, contextPath + "/eye/loadBalanceReporter", LoadBalanceReporterHandler::new);
		addHandler(server, contextPath + "/eye/loadBalanceReporter/", LoadBalanceReporterHandler::new);
		addHandler(server, contextPath + "/eye/indicatorConfig", HealthIndicatorConfigHandler::new);
		addHandler(server, contextPath + "/eye/indicatorConfig/", HealthIndicatorConfigHandler::new);

		//ThreadPool
		addHandler(server, contextPath + "/eye/threadpool/getThreadPool",ThreadPoolInfoHandler::new);
		addHandler(server, contextPath + "/eye/threadpool/setThreadPool",ThreadPoolSetHandler::new);
		addHandler(server, contextPath + "/eye/threadpool/proxyGetThreadPool",ThreadPoolInfoProxyHandler::new);
		addHandler(server, contextPath + "/eye/threadpool/proxySetThreadPool",ThreadPoolSetProxyHandler::new);
		addHandler(server, contextPath + "/eye/threadpool/taskTest",ThreadPoolTaskHandler::new);
		
		// dlock
		addHandler(server, contextPath + "/eye/dlock/", () -> new DLockApiHandler("/eye/dlock/"));
		// DLockApiHandler receives a path suffix without contextPath, and each slash form passes
		// its own suffix.
		addHandler(server, contextPath + "/eye/dlock", () -> new DLockApiHandler("/eye/dlock"));

		// dtx
		addHandler(server, contextPath + "/eye/tenantInfos/", TenantInfosHandler::new);
		addHandler(server, contextPath + "/eye/tenantInfos", TenantInfosHandler::new);
		addHandler(server, contextPath + "/eye/sceneInfos/", SceneInfosHandler::new);
		addHandler(server, contextPath + "/eye/sceneInfos", SceneInfosHandler::new);
		addHandler(server, contextPath + "/eye/dateRange/", DateRangeHandler::new);
		addHandler(server, contextPath + "/eye/dateRange", DateRangeHandler::new);
		addHandler(server, contextPath + "/eye/overViewInfos/", OverViewHandler::new);
		addHandler(server, contextPath + "/eye/overViewInfos", OverViewHandler::new);
		addHandler(server, contextPath + "/eye/historyOverViewInfos/", HistoryOverViewHandler::new);
		addHandler(server, contextPath + "/eye/historyOverViewInfos", HistoryOverViewHandler::new);
		addHandler(server, contextPath + "/eye/tenantViewData/", TenantViewHandler::new);
		addHandler(server, contextPath + "/eye/tenantViewData", TenantViewHandler::new);
		addHandler(server, contextPath + "/eye/historyTenantViewInfos/", HistoryTenantViewHandler::new);
		addHandler(server, contextPath + "/eye/historyTenantViewInfos", HistoryTenantViewHandler::new);
		addHandler(server, contextPath + "/eye/sceneViewInfos/", SceneViewHandler::new);
		addHandler(server, contextPath + "/eye/sceneViewInfos", SceneViewHandler::new);
		addHandler(server, contextPath + "/eye/historySceneViewInfos/", HistorySceneViewHandler::new);
		addHandler(server, contextPath + "/eye/historySceneViewInfos", HistorySceneViewHandler::new);
		addHandler(server, contextPath + "/eye/accountInfos/", AccountInfoHandler::new);
		addHandler(server, contextPath + "/eye/accountInfos", AccountInfoHandler::new);
		addHandler(server, contextPath + "/eye/noSuccessInfos/", NoSuccessInfosHandler::new);
		addHandler(server, contextPath + "/eye/noSuccessInfos", NoSuccessInfosHandler::new);
		addHandler(server, contextPath + "/eye/searchLog/", SearchLogHandler::new);
		addHandler(server, contextPath + "/eye/searchLog", SearchLogHandler::new);
		addHandler(server, contextPath + "/eye/methodParamsInfos/", MethodParamsHandler::new);
		addHandler(server, contextPath + "/eye/methodParamsInfos", MethodParamsHandler::new);
		addHandler(server, contextPath + "/eye/lockedBusinessInfos/", LockedBusinessHandler::new);
		addHandler(server, contextPath + "/eye/lockedBusinessInfos", LockedBusinessHandler::new);
		addHandler(server, contextPath + "/eye/deleteLockedBusinessInfos/", DeleteLockedBusinessInfoHandler::new);
		addHandler(server, contextPath + "/eye/deleteLockedBusinessInfos", DeleteLockedBusinessInfoHandler::new);
		addHandler(server, contextPath + "/eye/historyNotRepairInfos/", HistoryNotRepairHandler::new);
		addHandler(server, contextPath + "/eye/historyNotRepairInfos", HistoryNotRepairHandler::new);
		
		//file
		addHandler(server, contextPath + "/eye/fileServerManager/server/*", FileServiceMonitorHandler::new);
		addHandler(server, contextPath + "/eye/fileServerManager/server", FileServiceMonitorHandler::new);
		
		// pmm集成
		addHandler(server, contextPath + "/eye/pmmLogin/", PmmLoginHandler::new);
		addHandler(server, contextPath + "/eye/pmmLogin", PmmLoginHandler::new);

		//各种配置
		addHandler(server, contextPath + "/eye/config/dbConfig", DbConfigHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/dbmanager", DataBaseManageHandler::new);
		addHandler(server, contextPath + "/eye/dbmonitor/dbmanager/", DataBaseManageHandler::new);
		addHandler(server, contextPath + "/eye/config/governConfig", GovernConfigHandler::new);
		addHandler(server, contextPath + "/eye/permission/role/", RoleHandler::new);
		addHandler(server, contextPath + "/eye/permission/role", RoleHandler::new);
		addHandler(server, contextPath + "/eye/permission/user/", UserHandler::new);
		addHandler(server, contextPath + "/eye/permission/user", UserHandler::new);

		// 统一配置管理
		addHandler(server, contextPath + "/eye/unifiedconfig", UnifiedConfigHandler::new);
		addHandler(server, contextPath + "/eye/unifiedconfig/", UnifiedConfigHandler::new);

		// 日志操作记录
		addHandler(server, contextPath+"/eye/opLog/", OpLogHandler::new);
		addHandler(server, contextPath+"/eye/opLog", OpLogHandler::new);

		//添加操作
		addHandler(server, contextPath+"/eye/addOp/", AddOpDataHandler::new);
		addHandler(server, contextPath+"/eye/addOp", AddOpDataHandler::new);

		// 第三方登录
		if (!enableCloseApi) {
			// Third-party login is bound only when enableCloseApi is false; with the property set
			// to "true" neither slash form is registered here.
			addHandler(server, contextPath + "/eye/thirdauth/", () -> ThirdAuthHandler.instance);
			addHandler(server, contextPath + "/eye/thirdauth", () -> ThirdAuthHandler.instance);
		}
		// Unlike third-party login, the SSO login and cosmiceye auth routes are bound whatever
		// enableCloseApi holds.
		addHandler(server,contextPath + "/eye/sso/login/", () -> SsoLoginApiHandler.instance);
		addHandler(server,contextPath + "/eye/sso/login", () -> SsoLoginApiHandler.instance);
		//cosmiceyeauth
		addHandler(server,contextPath + "/eye/cosmiceyeauth/", () -> CosmiceyeAuthHandler.instance);
		addHandler(server,contextPath + "/eye/cosmiceyeauth", () -> CosmiceyeAuthHandler.instance);
		//权限控制
		addHandler(server,contextPath + "/eye/hasPermission/",() -> CheckpermissionApiHandler.instance);
		addHandler(server,contextPath + "/eye/hasPermission", () -> CheckpermissionApiHandler.instance);
		//组件列表
		addHandler(server,contextPath + "/eye/listMiddleware/", MiddlewareListApiHandler::new);
		addHandler(server,contextPath + "/eye/listMiddleware", MiddlewareListApiHandler::new);
		addHandler(server,contextPath + "/eye/listDB/", DBListApiHandler::new);
		addHandler(server,contextPath + "/eye/listDB", DBListApiHandler::new);
		
		//dump
		addHandler(server, contextPath + "/eye/threaddump/", ThreadDumpApiHandler::new);
		addHandler(server, contextPath + "/eye/threaddump", ThreadDumpApiHandler::new);
		
		//health check
		addHandler(server, contextPath + "/healthcheck/v1", ClusterHealthCheckHandler::new);
		
		if (!enableCloseApi) {
			// The thread dump print route is the second registration gated by enableCloseApi.
			addHandler(server, contextPath + "/eye/printThreadDump", ThreadDumpOutHandler::new);
		}
		addHandler(server, contextPath + "/eye/loadForward", LoadForwardHandler::new);
		addHandler(server, contextPath + "/eye/loadForward/", LoadForwardHandler::new);

        //二次授权
		addHandler(server,contextPath + "/eye/secondAuth/", SecondAuthHandler::new);
		addHandler(server,contextPath+"/eye/secondAuth",SecondAuthHandler::new);

        //拓扑
		addHandler(server,contextPath + "/eye/topology",TopologyHandler::new);
		addHandler(server,contextPath + "/eye/topology/",TopologyHandler::new);
		addHandler(server,contextPath + "/eye/serviceInstance/topology",ServiceInstTopologyHandler::new);
		addHandler(server,contextPath + "/eye/serviceInstance/topology/",ServiceInstTopologyHandler::new);

        //webport
		addHandler(server,contextPath + "/eye/webPort",WebPortHandler::new);

		addHandler(server, contextPath + "/eye/tc/*",
				() -> new TraceResourceHandler("/bos-eye/trd/trace", contextPath + "/eye/tc"));
		addHandler(server, contextPath + "/goldeye/temptable", TempTableHandler::new);
		addHandler(server, contextPath + "/goldeye/temptable/", TempTableHandler::new);
		addHandler(server, contextPath + "/goldeye/heartbeat/", HeartBeatHandler::new);
		addHandler(server, contextPath + "/goldeye/heartbeat", HeartBeatHandler::new);
		addHandler(server, contextPath + "/eye/getAllCatalog/", MServiceCataLogHandler::new);
		addHandler(server, contextPath + "/eye/getAllCatalog", MServiceCataLogHandler::new);
		addHandler(server, contextPath + "/eye/getServiceInfo/", MServiceInfoHandler::new);
		addHandler(server, contextPath + "/eye/getServiceInfo", MServiceInfoHandler::new);

		// The three URLs are built once per install0 call. jmxapiUrl and chartJsonUrl are also the
		// paths used below for the Jolokia and chart routes, so the metric pages get the real
		// route paths. With the default prefix, jmxapiUrl is "/monitor/goldeye/jmxapi" and
		// chartJsonUrl is "/monitor/goldeye/charts.json".
		String jmxProxyUrl = contextPath + "/eye/jmxProxy";
		String jmxapiUrl = contextPath + "/goldeye/jmxapi";
		String chartJsonUrl = contextPath + "/goldeye/charts.json";
		// Both metric suppliers capture this one map, so the two MetricApiHandler instances
		// receive the same map object.
		Map<String,String> variables = new HashMap<>();
		variables.put("jmxapiUrl",jmxapiUrl);
		variables.put("chartJsonUrl",chartJsonUrl);
		variables.put("jmxProxyUrl",jmxProxyUrl);

		addHandler(server, contextPath + "/eye/metric", () -> new MetricApiHandler("/metric", variables, "/jmx/web"));
		addHandler(server, contextPath + "/eye/metric/*", () -> new MetricApiHandler("/metric", variables, "/jmx/web"));

		addHandler(server, contextPath + "/eye/prometheus", ClusterMetricsHandler::new);
		addHandler(server, contextPath + "/eye/prometheus/", ClusterMetricsHandler::new);
		addHandler(server, contextPath + "/eye/prometheusmetrics", MetricsHandler::new);
		addHandler(server, contextPath + "/eye/prometheusmetrics/", MetricsHandler::new);

		//统一指标
		addHandler(server,contextPath+"/eye/unifiedmetrics/graphDictionary",GraphDictionaryHandler::new);
		addHandler(server,contextPath+"/eye/unifiedmetrics/metaMetrics",UnifiedMetaMetricsHandler::new);
		addHandler(server,contextPath+"/eye/unifiedmetrics/metaMetricInfo",UnifiedMetricInfoHandler::new);
		addHandler(server,contextPath+"/eye/unifiedmetrics/queryMetrics",MetricQueryHandler::new);

		


		//图表
		addHandler(server, chartJsonUrl, ChartJsonHandler::new);
		// The Jolokia handler is an HttpHandler rather than a supplier, so it goes straight to the
		// binding overload. It is not created lazily, it is shared by every install call, and its
		// exceptions are not converted to KDException. The route ends in "/", for example
		// "/monitor/goldeye/jmxapi/", unlike the jmxapiUrl value given to the metric pages.
		addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);

		//图表连接池
		addHandler(server, contextPath + "/goldeye/connectcharts.json", ConnectPoolChartJsonHandler::new);

		// Recording happens last, under the same prefix the routes above used, so registyHandler
		// builds its paths the same way: prefix "/ierp/monitor" plus "/eye/x" gives
		// "/ierp/monitor/eye/x".
		multiServerMap.put(contextPath,server);
	}
	/**
	 * Adds one route to every server installed so far, each under its recorded prefix. A server
	 * installed after this call does not get the route, so callers must register after the
	 * installs they target, and with no install yet the call does nothing. If a handler for the
	 * full path is already cached in handlerMap, every wrapper for that path gets the cached one,
	 * so a new supplier for an already-served path is never called.
	 */
	public static synchronized void registyHandler(String uriPath,Supplier<HttpHandler> handlerSupplier){
		if (!multiServerMap.isEmpty()){
			// asMap groups the multimap by prefix, each prefix listing its servers in insertion
			// order with duplicates kept.
			for (final Map.Entry<String, Collection<Object>> entry : multiServerMap.asMap().entrySet()) {
				final String key = entry.getKey();
				final Collection<Object> values = entry.getValue();
				for (final Object value : values) {
					// Goes through the supplier overload, so late routes get the same lazy
					// creation and KDException wrapping as the built-in ones.
					addHandler(value,key + uriPath,handlerSupplier);
				}

			}
		}
	}
	
	/**
	 * Binds a wrapper instead of the handler itself, so no handler is constructed at install time;
	 * handlerSupplier builds the real one on the first request to this path. The cache key is only
	 * the full path string, so two servers installed under one prefix share a single handler
	 * instance for each path.
	 */
	private  static void addHandler(Object server,String context, Supplier<HttpHandler> handlerSupplier) {
		// The wrapper holds only context and handlerSupplier, and it looks the handler up in
		// handlerMap on every request.
		HttpHandler handler = exchange -> {
			try {
				// 首次请求时才创建实际的处理器
				final HttpHandler delegate = handlerMap.computeIfAbsent(context, s -> handlerSupplier.get());
				// If the supplier throws, computeIfAbsent stores nothing and the next request
				// tries again. A null result is not stored either, and the NullPointerException
				// from calling handle on it is caught below.
				delegate.handle(exchange);
			} catch (Exception e) {
				// Any Exception from building or running the handler, including the IOException
				// that handle may throw, is logged and rethrown as an unchecked KDException with
				// BosErrorCode.bOS. Errors are not caught and pass through unchanged.
				log.error("Monitor handler异常:", e);
				throw new KDException(BosErrorCode.bOS, e);
			}
		};
		// Overloads are resolved by static type, so this call reaches the HttpHandler version, and
		// a Supplier argument never goes there directly.
		addHandler(server, context, handler);
	}
	/**
	 * Chooses the binding call from the server's runtime type: EyeHttpServer and MonitorHttpServer
	 * each have their own addHandler, and any other object is bound through the HttpServerHandler
	 * extension.
	 */
	private static void addHandler(Object server, String context,HttpHandler handler) {
		if(server instanceof EyeHttpServer) {
			((EyeHttpServer) server).addHandler(context,handler);
		}else if(server instanceof MonitorHttpServer) {
			((MonitorHttpServer) server).addHandler(context, handler);
		}else {
			// The extension name comes from the "webserver.type" system property, read on each
			// call and defaulting to "jetty"; ExtensionFactory decides what getExtension returns
			// for a name it does not know.
			HttpServerHandler httpServerHandler = httpServerFactory.getExtension(System.getProperty("webserver.type", "jetty"));
			httpServerHandler.addHandler(server, context, handler);
		}
	}
}
