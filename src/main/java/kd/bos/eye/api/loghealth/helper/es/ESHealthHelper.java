/*
 * Checks one Elasticsearch cluster described by a LogESConfig and reports the disk usage of its
 * nodes. Each public call builds an ESConfig, opens a fresh client through ESClientFactory and
 * closes it with try-with-resources, so no client is kept between calls. getESHealthInfo reads
 * _cat/allocation into per-node records, and getSampleESHealthInfo sums those into one timestamped
 * sample. Failures are logged, not thrown.
 */
package kd.bos.eye.api.loghealth.helper.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.elasticsearch.factory.ESClientFactory;
import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogESConfig;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public class ESHealthHelper {
    private static final Log logger = LogFactory.getLog(ESHealthHelper.class);

    /**
     * Fixed at construction; each call reads the url, schema, credentials and certificate settings
     * from it again.
     */
    private final LogESConfig logESConfig;

    public ESHealthHelper(LogESConfig logESConfig) {
        this.logESConfig = logESConfig;
    }

    /**
     * ES是否下线
     */
    public boolean isShutdown() {
        // Reachable here means only that a client could be obtained and closed. The client is
        // never used, and any exception in either step counts as shut down.
        try (ESRestClient esRestClient = getRestClient(logESConfig)) {
            return false;
        } catch (Exception e) {
            logger.error("get es client failed. ERROR_INFO: ", e);
            return true;
        }
    }

    /**
     * 获取ES健康信息
     */
    public ESClusterHealthInfo getESHealthInfo() {
        ESClusterHealthInfo esClusterHealthInfo = new ESClusterHealthInfo();
        esClusterHealthInfo.setUrl(logESConfig.getUrl());
        // If anything below fails, the list is never set, so the result carries the url with a
        // null list.
        try (ESRestClient esRestClient = getRestClient(logESConfig)) {
            // 发送GET请求获取各节点的磁盘分配信息
            Request request = new Request("get", "/_cat/allocation?format=json&bytes=kb");
            Response response = esRestClient.execute(request);
            String json = LogHealthUtils.asJson(response.getEntity());
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(json);
            List<ESHealthInfo> esHealthInfos = new ArrayList<>(jsonNode.size());
            for (Iterator<JsonNode> it = jsonNode.elements(); it.hasNext();) {
                JsonNode next = it.next();
                // 遇到ip为空的节点时结束遍历
                String ip = next.get("ip").asText();
                if (StringUtils.isEmpty(ip) || "null".equals(ip)) {
                    // This is break, not continue: every row after the first one without an ip is
                    // dropped.
                    break;
                }
                ESHealthInfo esHealthInfo = new ESHealthInfo();
                esHealthInfo.setIp(ip);
                esHealthInfo.setDiskIndices(next.get("disk.indices").asText());
                esHealthInfo.setDiskAvail(next.get("disk.avail").asText());
                esHealthInfo.setDiskTotal(next.get("disk.total").asText());
                esHealthInfos.add(esHealthInfo);
            }
            esClusterHealthInfo.setEsHealthInfoList(esHealthInfos);
        } catch (Exception e) {
            logger.error("get es health info failed. ERROR_INFO: ", e);
        }
        return esClusterHealthInfo;
    }

    /**
     * 获取ES样例（采样值）健康信息
     */
    public SampleESHealthInfo getSampleESHealthInfo() {
        ESClusterHealthInfo esClusterHealthInfo = getESHealthInfo();
        SampleESHealthInfo sampleESHealthInfo = new SampleESHealthInfo();
        sampleESHealthInfo.setSampleTime(LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));
        long diskIndices = 0L;
        long diskAvail = 0L;
        long diskTotal = 0L;
        List<ESHealthInfo> esHealthInfoList = esClusterHealthInfo.getEsHealthInfoList();
        // A null list means the fetch failed, so all three totals stay 0.
        if (esHealthInfoList != null) {
            for (ESHealthInfo esHealthInfo : esHealthInfoList) {
                // Totals are in kilobytes across all nodes; nodes with 100 and 250 avail give a
                // diskAvail of 350. A non-numeric value throws NumberFormatException out of this
                // method.
                diskIndices += Long.parseLong(esHealthInfo.getDiskIndices());
                diskAvail += Long.parseLong(esHealthInfo.getDiskAvail());
                diskTotal += Long.parseLong(esHealthInfo.getDiskTotal());
            }
        }
        sampleESHealthInfo.setDiskIndices(diskIndices);
        sampleESHealthInfo.setDiskAvail(diskAvail);
        sampleESHealthInfo.setDiskTotal(diskTotal);
        return sampleESHealthInfo;
    }

    private ESRestClient getRestClient(LogESConfig logESConfig) {
        ESConfig esConfig = getESConfig(logESConfig);
        return ESClientFactory.getClient(esConfig);
    }

    private ESConfig getESConfig(LogESConfig logESConfig) {
        String url = logESConfig.getUrl();
        String schema = logESConfig.getSchema();
        String user = logESConfig.getUser();
        String password = logESConfig.getPassword();
        String host = "https".equals(schema) ? url.substring(8).split("/")[0] : url.substring(7).split("/")[0];
        String certPath = logESConfig.getCertPath(); // 认证文件地址
        String certPassword = logESConfig.getCertPassword(); // 认证密码
        return new ESConfig(host, user, password, schema, certPath, certPassword);
    }
}
