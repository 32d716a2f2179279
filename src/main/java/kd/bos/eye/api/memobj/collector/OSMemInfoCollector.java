/*
 * Builds a heap histogram by running the JDK's jmap -histo tool against the task's process id and
 * parsing its text output into Meminfo rows. It can keep only classes whose name contains the
 * task's filter. The heap used and max figures come from this JVM's MemoryMXBean, not from jmap.
 */
package kd.bos.eye.api.memobj.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.memobj.CollectResult;
import kd.bos.eye.api.memobj.CollectTask;
import kd.bos.eye.api.memobj.MemInfoCollector;
import kd.bos.eye.api.memobj.Meminfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内存对象采集器
 * 
 */
public class OSMemInfoCollector implements MemInfoCollector {
	private static Logger logger = LoggerFactory.getLogger(OSMemInfoCollector.class);

	private static final Pattern pattern = Pattern.compile("[\\S]+");
	
	private static final String PATH_SEPARATOR = "/";
	
	@Override
	public CollectResult getMemInfo(CollectTask task) {
		OperationContextCreator.getOrCreateForBos();
		int pid = task.getPid();
		
		List<Meminfo> list= new ArrayList<>(256);
		
		// Once the pid is appended this gives " -histo:live 1234" or " -histo 1234".
		String params = " -histo";
		
		if (task.isLive()) {
			params += ":live ";
		} else {
			params += " ";
		}
		
	
		try {
			// The jmap path is built from the JAVA_HOME setting, adding a slash only when it does
			// not already end in one.
			String cmdPath = ConfigurationUtil.getString("JAVA_HOME");
			String cmd;
			if(cmdPath.endsWith(PATH_SEPARATOR))
				cmd = cmdPath +"bin/jmap" + params + pid;
			else
				cmd = cmdPath + PATH_SEPARATOR + "bin/jmap" + params + pid;
			Process ps = Runtime.getRuntime().exec(cmd);
			
			try(InputStream inputStream = ps.getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader br = new BufferedReader(isr);) {
					// Header lines before the dashed separator are skipped, and after it so is the
					// summary line that contains Total but no colon.
					boolean startinfo = false;
					String line;
					while ((line = br.readLine()) != null) {
						if (line.contains("--------------")) {
							startinfo = true;
							continue;
						} else if (startinfo) {
							if (line.contains("Total") && !line.contains(":")){
								continue;
							}
						}else{
							continue;
						}

						Matcher matcher = pattern.matcher(line);
						
						// Columns count from 1: "  1:  5000  240000  [B" gives rank, then
						// instances 5000, bytes 240000 and class [B.
						int index = 1;
						Meminfo info= new Meminfo();
						while (matcher.find()) {
							if (index == 2) {
								info.setInstances(Integer.parseInt(matcher.group()));
							}

							if (index == 3) {
								info.setBytes(Long.parseLong(matcher.group()));
							}

							if (index == 4) {
								info.setClsName(matcher.group());
							}
							
							index++;
						}
						
						// The match is a case-sensitive substring test.
						if(!StringUtils.isEmpty(task.getClsName())) {
							if(info.getClsName().contains(task.getClsName())) {
								list.add(info);
							}
						} else {
							list.add(info);
						}
					}
			}
		} catch (IOException iex) {
			logger.error("close isr error:",iex);
		}
		
		// 堆内存使用情况（MB）
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		MemoryUsage headMemory= memory.getHeapMemoryUsage();			
		// Integer division truncates to whole megabytes, e.g. 1610612736 bytes gives 1536.
		long used= headMemory.getUsed() / 1024l / 1024l;
		long max= headMemory.getMax() / 1024l / 1024l;
		
		return new CollectResult(max,used,list);
	}
}
