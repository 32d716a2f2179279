/*
 * Builds, once at class load, the fixed list of default monitor settings. Each entry pairs a
 * property key and a default value, always stored as a string, with a module, an integer and a
 * Chinese description. The three priority thread-pool limits are not literals. They are read from
 * ThreadPoolStrategyImpl constants and turned into text with String.valueOf, so they follow
 * whatever those constants hold.
 */
package kd.bos.eye.config.custom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

public class DefaultConfig {

	/**
	 * Public and mutable. It is filled only by the static block below, in the order of the add
	 * calls, and that order is the order callers see when iterating.
	 */
	public static final List<ConfigInfo> DEFAULT_CONFIG_LIST=new ArrayList<>();

	static {
		// 线程dump时显示终止按钮所需的线程运行时长(单位秒)
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.threaddump.termination.showtime","60", ConfigModule.THREAD_DUMP,1,"线程运行达到多少秒才会显示终止操作按钮"));
	

		//开启操作日志记录
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.enable","true",ConfigModule.OP_CONFIG,2,"操作日志开关"));
		//操作日志数据保存天数
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.save.days","30",ConfigModule.OP_CONFIG,1,"操作日志数据保存天数"));
		//配置告警默认参数
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.enable","false",ConfigModule.ALARM_CONFIG, 1,"告警开关"));
		// Per its description this is a refresh period in seconds, so the default means every 15
		// s.
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.interval","15",ConfigModule.ALARM_CONFIG,1,"告警刷新频率（单位秒）"));
		//告警初始化
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.mc.config.init","false",ConfigModule.ALARM_CONFIG,1,"告警旧配置初始化"));

		// By the descriptions, a topology call under 5 s counts as normal and one over 10 s counts
		// as slow.
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.normal","5",ConfigModule.TOPOLOGY_CONFIG,1,"拓扑穿透分析->小于该值(单位秒)为正常"));
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.slow","10",ConfigModule.TOPOLOGY_CONFIG,1,"拓扑穿透分析->大于该值(单位秒)为慢"));

		//优先级线程池配置
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.maxsize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG,1,"优先级线程池,最大线程数最大值"));
		// Overflow limit default comes from THREAD_OVERFLOW_THRESHOLD, just as the max-size entry
		// above uses THREAD_MAX_THRESHOLD.
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.overflow.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG,1,"优先级线程池,超限线程数最大值"));
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.tasktype.queuesize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG,1,"优先级线程池,任务类型队列大小最大值"));

		//大盘指标数据存储类型
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.type","prometheus",ConfigModule.DASHBOARD_CONFIG,1,"大盘指标数据来源"));
		//大盘组件数据地址
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.url","",ConfigModule.DASHBOARD_CONFIG,1,"大盘指标数据来源URL"));

		//PMM配置
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.url","",ConfigModule.THIRD_MONITOR_CONFIG,1,"PMM地址"));
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.user","",ConfigModule.THIRD_MONITOR_CONFIG,1,"PMM用户名"));
		DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.password","",ConfigModule.THIRD_MONITOR_CONFIG,1,"PMM密码"));
	}
}
