/*
 * Resolves which Elasticsearch log data sources a query should use. When the monitor.es.config
 * system property holds text, getDataSourcesByNumber and getMuiltDataSources read a JSON array
 * that parse turns into entries and that is cached in a static list. A change listener registered
 * at class load replaces that cache, and a failed reparse clears it so the next read parses the
 * system property again. When the property is blank, a single AllInOne source is built from the
 * separate monitor.es.* properties on each call.
 */
package kd.bos.eye.api.log.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
     * 日志多数据源管理器，使用系统变量参数维护了多个数据源（支持动态参数变化加载）
     *    key：monitor.es.config
     *    value为json数组格式，每项包含url、number、name、index、us、pp、sslEnable、certificatePath、certificatePP等字段
     */
    public class LogDataSourceManager{

    private static final String MONITOR_ES_CONFIG = "monitor.es.config";
    private static final String ES_USERNAME = "monitor.es.user";
    private static final String ES_PD = "monitor.es.password";
    private static final String ES_SSL_ENABLE = "monitor.es.ssl.enable";
    private static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";
    private static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
    /**
     * Default index prefix for entries that have none; with a cluster named prod it is prod-log-.
     */
    private static final String INDEX_PRE = Instance.getClusterName() + "-log-";
    private static final String ALL_IN_ONE = "AllInOne"; //只运行在旧的配置参数模式下
    public static final String ALL_DATASOURCE_QUERY = "AllDataSourceQuery"; //查询全部保留字, 不匹配真实数据源编码

    /**
     * Shared cache of parsed sources, filled lazily by getMuiltDataSources and replaced by the
     * change listener; null means parse again on the next read.
     */
    private static List<LogDataSourceInfo> logDataSourceInfos = null;
    // 初始化监听器
    static {
        initListener();
    }
    private static void initListener() {
        ConfigurationUtil.observeChange(MONITOR_ES_CONFIG, (key, newValue) -> {
            try {
                logDataSourceInfos = parse(String.valueOf(newValue));
            } catch (Exception e) {
                // Clearing the list instead of keeping the old one makes getMuiltDataSources
                // reparse from the system property on its next call, so a bad value surfaces there
                // as a KDException.
                logDataSourceInfos = null;//重新加载
            }
        });
    }

    /**
     * 多数据源查询，数据源number=null或length=0或AllDataSourceQuery，返回全部数据源
     * 如果原始数据没有采用多数据源模式，则返回AllInOne虚拟数据源，实际具体参数数据由原始命令行参数提供
     */
    public static List<LogDataSourceInfo> getDataSourcesByNumber(String number) {
        // Result list for the single-source cases; the all-sources path returns the cached list
        // instead.
        List<LogDataSourceInfo> logDataSourceInfos = new ArrayList<>(1);
        //兼容旧的配置参数模式
        if(!isMuiltDataSource()){
            logDataSourceInfos.add(getAllInOneLogDataSource());
            return  logDataSourceInfos;
        }
        // The reserved word matches in any case, so alldatasourcequery also returns all sources,
        // while real numbers below are compared case-sensitively.
        if(StringUtils.isEmpty(number) || ALL_DATASOURCE_QUERY.equalsIgnoreCase(number)){
            return getMuiltDataSources(); //返回多数据源集合
        }
        List<LogDataSourceInfo> muiltDataSources = getMuiltDataSources();
        for(LogDataSourceInfo logDataSourceInfo : muiltDataSources){
            if(logDataSourceInfo.getNumber().equals(number)){ //精确匹配单数据源查询
                logDataSourceInfos.add(logDataSourceInfo);
                return logDataSourceInfos;
            }
        }
        // Reached when the number names no configured source, including when the configured array
        // is empty.
        throw new KDException(BosErrorCode.bOS, "unsupported multi log data source number."+number);
    }

    /**
     * @deprecated 请使用{@link #getDataSourcesByNumber(String)}
     */
    @Deprecated
    public static LogDataSourceInfo getDataSourceByNumber(String number) {
        // In multi-source mode an empty number yields the first configured entry, and an empty
        // array makes get(0) throw IndexOutOfBoundsException.
        return getDataSourcesByNumber(number).get(0);
    }

    /**
     * 获取全部多个ES日志数据源，如果原始数据没有采用多数据源模式，则返回空集合
     */
    public static List<LogDataSourceInfo> getMuiltDataSources() {
        if(!isMuiltDataSource()){
            return new ArrayList<>();
        }
        if(logDataSourceInfos == null){
            // Lazy first load, kept until the listener sets a new list.
            logDataSourceInfos = parse(System.getProperty(MONITOR_ES_CONFIG));
        }
        // Returns the cached list itself, not a copy, so every caller shares the same entries.
        return logDataSourceInfos;
    }
    private static boolean isMuiltDataSource() {
        // Whitespace-only values count as unset, so the AllInOne path is taken for them.
        return StringUtils.isNotEmpty(System.getProperty(MONITOR_ES_CONFIG,"").trim());
    }

    /**
     * 解析监听数据
     */
    private static List<LogDataSourceInfo> parse(String value) {
        List<LogDataSourceInfo> dataSourceInfoList = null;
        try {
            dataSourceInfoList = (List) JSONUtils.cast(value, true, ArrayList.class, LogDataSourceInfo.class);
            for (LogDataSourceInfo logDataSourceInfo : dataSourceInfoList) {
                // Index defaulting runs before the name/number check, so earlier entries are
                // already modified when a later entry fails the check.
                if(StringUtils.isEmpty(logDataSourceInfo.getIndex())){ //默认前缀
                    logDataSourceInfo.setIndex(INDEX_PRE);
                }
                if(StringUtils.isEmpty(logDataSourceInfo.getName()) || StringUtils.isEmpty(logDataSourceInfo.getNumber())){
                    throw new KDException(BosErrorCode.bOS, "name/number can not be null!");
                }
            }
        } catch (Exception e) {
            // Any failure, including JSON errors and the name/number check above, is rethrown as
            // one KDException with the cause attached.
            throw new KDException(BosErrorCode.bOS, "parse "+MONITOR_ES_CONFIG+" error!", e);
        }
        return dataSourceInfoList;
    }

    private static LogDataSourceInfo getAllInOneLogDataSource() {
        String url = System.getProperty("monitor.es.url");
        String indexPre = System.getProperty("monitor.es.index",INDEX_PRE);
        String username = System.getProperty(ES_USERNAME);
        String password = System.getProperty(ES_PD);
        // parseBoolean yields true only for the text true in any case, so a missing property
        // disables SSL.
        Boolean isSslEnable = Boolean.parseBoolean(System.getProperty(ES_SSL_ENABLE));
        String path = System.getProperty(ES_CERTIFICATE_PATH);
        String certificatePwd = System.getProperty(ES_CERTIFICATE_PD);

        LogDataSourceInfo info = new LogDataSourceInfo();
        // Name and number are both AllInOne, and getDataSourcesByNumber returns this source
        // whatever number is asked for.
        info.setName(ALL_IN_ONE);
        info.setNumber(ALL_IN_ONE);
        info.setUrl(url);
        info.setIndex(indexPre);
        info.setUs(username);
        info.setPp(password);
        info.setSslEnable(isSslEnable);
        info.setCertificatePath(path);
        info.setCertificatePP(certificatePwd);
        return info;
    }
}
