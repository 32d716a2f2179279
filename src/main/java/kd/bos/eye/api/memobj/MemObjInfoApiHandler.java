/*
 * Serves a JSON heap class histogram of the current JVM. handle0 builds a CollectTask from query
 * parameters and hands it to the OS-backed collector. It then reorders and trims the returned rows
 * before writing {code, data, msg}. The process id is resolved once by getPid and cached in a
 * static field shared by all handler instances.
 */
package kd.bos.eye.api.memobj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.memobj.collector.OSMemInfoCollector;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 堆内存采集API
 * 
 */
public class MemObjInfoApiHandler extends AbstractHttpHandler {

	private MemInfoCollector collector = new OSMemInfoCollector();

	/**
	 * Negative means not yet resolved; 0 means resolution failed.
	 */
	private static int PID = -1;
	
	/**
	 * jmap -histo 所需要的PID
	 */
	public static int getPid() {
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName(); //pid@host
				// The runtime name has the form pid@host, so "12345@node1" yields 12345; a name
				// without '@' makes substring throw and falls to the catch.
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Exception e) {
				PID = 0;
			}
		}
		
		return PID;
	}
	/**
	 * 按需要筛选的条件
	 * @param httpExchange
	 * @throws IOException
	 */
	@Override
	public void handle0(HttpExchange httpExchange) throws IOException {
		final Map<String, String> params = EyeUriQuery.toMap(httpExchange.getRequestURI().getRawQuery());
		CollectTask task = new CollectTask();
	
		// Only the exact value "1" requests live objects.
		if ("1".equals(params.get("live"))) {
			task.setLive(true);
		}
		
		// The row count comes from configuration, defaulting to 1000, not from the request.
		task.setNumber(ConfigurationUtil.getInteger("monitor.collectmem.number", 1000));
		
		if(!StringUtils.isEmpty(params.get("clsName"))) {
			String clsName =  params.get("clsName").replaceAll("\\s+", "");
			task.setClsName(clsName);
		}
		
		task.setPid(getPid());
		
		httpExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		
		CollectResult result= collector.getMemInfo(task);
		String instOrder = params.get("instOrder");
		String bytesOrder = params.get("bytesOrder");
		
		// The instance sort runs first and a bytesOrder sort afterwards replaces it; because
		// List.sort is stable, rows with equal bytes keep their instance order. Values other than
		// ascending or descending leave the order unchanged.
		if(instOrder!=null){
			if("descending".equals(instOrder)){
				result.list.sort((a,b) -> {
					if(a== null || b== null) {
						return -1;
					}
					return Integer.compare(b.getInstances(), a.getInstances());
				});
			}else{
				if("ascending".equals(instOrder)){
					result.list.sort((a,b) -> {
						if(a== null || b== null) {
							return -1;
						}
						return Integer.compare(a.getInstances(), b.getInstances());
					});
				}

			}
		}
		
		if(bytesOrder!=null){
			if("descending".equals(bytesOrder)){
				result.list.sort((a,b) -> {
					if(a== null || b== null) {
						return -1;
					}
					return Long.compare(b.getBytes(), a.getBytes());
				});
			}else{
				if("ascending".equals(bytesOrder)){
					result.list.sort((a,b) -> {
						if(a== null || b== null) {
							return -1;
						}
						return Long.compare(a.getBytes(), b.getBytes());
					});
				}

			}
		}
		 
		// A non-numeric or non-positive limit is ignored, and so is one larger than the row count;
		// limit=20 on 500 rows keeps the first 20 in sorted order.
		String limitStr = params.get("limit");
		if(limitStr != null){
			int limitNumber = 0;
			try{
				limitNumber = Integer.parseInt(params.get("limit"));
			}
			catch (Exception e)
			{}		
			
			if(limitNumber > 0 && result.list != null && result.list.size() >= limitNumber)
				result.list = result.list.subList(0, limitNumber);
		}
		
		// Only the rows are sent; the error text and heap figures are not part of the response.
		Map<String, Object> map= new HashMap<>();
		map.put("code", 0);
		map.put("data", result.list);
		map.put("msg", "success");
		
		String json = JSONUtils.toString(map);
		writeJson(json, httpExchange);
	}
}
