/*
 * Serves the JVM system properties as JSON key/value rows for a monitoring page. handle0 reads the
 * "filter" and "properties" request parameters, then picks a selection path by the
 * monitor.properties.strict.enable system property. The lenient path returns every property not on
 * the always-hidden list, while the strict path returns only an allow-list built from built-in
 * defaults plus configured extras minus configured exclusions. Both paths apply the same
 * case-insensitive substring filter on name or value, and handle0 can then narrow the result to
 * the requested names before writing a code/data/msg envelope.
 */
package kd.bos.eye.api.sysprop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class SystemPropApiHandler extends AbstractHttpHandler {
    private static final String STRICT_ENABLE_CONFIG = "monitor.properties.strict.enable";
    private static final String STRICT_SHOW = "monitor.properties.strict.show";
    private static final String STRICT_NOT_SHOW = "monitor.properties.strict.notshow";
    /**
     * Comma-separated built-in allow-list, used only in strict mode;
     * monitor.properties.strict.show adds to it and monitor.properties.strict.notshow removes from
     * it.
     */
    private static final String DEFAULT_STRICT_SHOW = "appIds,registedAppIds,appIdsFromAppStore,appSplit,appName,configAppName,JVM_OPTS,WEB_OPTS,clusterName,BIZLIBS,BOSLIBS,lightweightdeploy,APPSTORE_URL";
    // 这些配置项信息无论如何都将不会展示，单个属性用逗号分隔
    private static final String DEFAULT_ALWAYS_NOT_SHOW = "monitor.password,kd.bos.encrypt.encryptKey,kd.bos.encrypt.encryptIvKey,kd.bos.encrypt.keyLength,spring.cloud.nacos.password,";
    private static final String ALWAYS_NOT_SHOW = "monitor.properties.always.notshow";
    private static final Log logger = LogFactory.getLog(SystemPropApiHandler.class);

    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    public SystemPropApiHandler() {
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // 为了将get请求的参数传入
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        Map<String, Object> response = new HashMap(4);
        //将服务器端涉及到java的系统宿主信息添加进来
        Properties ps = System.getProperties();
        String localHostAddress = NetAddressUtils.getLocalIpAddress();
        try {
            String filter = params.get("filter");
            // A null filter skips the substring test, so every property the chosen mode allows is
            // returned.
            List<KeyValueEntity> properties = isStrictEnable(ps) ? getStrictAllProperties(ps, filter) : getNotStrictAllProperties(ps, filter);
            // 根据指定的属性过滤进行展示
            String wantToGetStr = params.get("properties");
            if (StringUtils.isNotEmpty(wantToGetStr)) {
                // Names may be separated by commas or semicolons, so "a,b;c" yields a, b and c; an
                // entry stays when containsKey matches at least one of them.
                String[] wantToGetProArr = wantToGetStr.split(",|;");
                properties = properties.stream().filter(keyValueEntity -> Arrays.stream(wantToGetProArr).anyMatch(keyValueEntity::containsKey)).collect(Collectors.toList());
            }
            response.put("code", 0);
            response.put("data", properties);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", "");
            response.put("msg", e);
            logger.error(e);
        }
        // Serialization and writing run on both the success and failure paths.
        String str = JSONUtils.toString(response);
        this.writeJson(str, exchange);
    }

    /**
     * Case-insensitive substring test where a null or empty str never matches; for example, str
     * "java.version" matches word "VERSION".
     */
    private static boolean matchIgnoreCase(String str, String word) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        return str.toLowerCase().contains(word.toLowerCase());
    }

    /**
     * 是否打开严格策略的开关，默认不打开
     */
    private boolean isStrictEnable(Properties properties) {
        // Any value other than a case-insensitive "true", including an absent property, leaves
        // strict mode off.
        return Boolean.parseBoolean(properties.getProperty(STRICT_ENABLE_CONFIG, "false"));
    }

    /**
     * 获取严格展示策略下允许展示的配置项列表
     */
    private List<String> getStrictShowList(Properties properties) {
        // Splits on commas only and does not trim, so "a, b" produces the names "a" and " b", and
        // the second one will not equal the key b in the exact match used later.
        String strictShowString = properties.getProperty(STRICT_SHOW, "");
        String[] strictShowArray = strictShowString.split(",");
        List<String> strictShowList = new ArrayList<>(strictShowArray.length);
        Collections.addAll(strictShowList, strictShowArray);
        return strictShowList;
    }

    /**
     * 获取严格展示策略下不允许展示的配置项列表
     */
    private List<String> getStrictNotShowList(Properties properties) {
        String strictNotShowString = properties.getProperty(STRICT_NOT_SHOW, "");
        String[] strictNotShowArray = strictNotShowString.split(",");
        List<String> strictNotShowList = new ArrayList<>(strictNotShowArray.length);
        Collections.addAll(strictNotShowList, strictNotShowArray);
        return strictNotShowList;
    }

    /**
     * 获取默认展示的信息列表
     */
    private List<String> getDefaultShowList() {
        String[] defaultShowArray = DEFAULT_STRICT_SHOW.split(",");
        List<String> defaultShowList = new ArrayList<>(defaultShowArray.length);
        Collections.addAll(defaultShowList, defaultShowArray);
        return defaultShowList;
    }

    /**
     * 在不采用严格模式的情况下，除去不展示项，所剩的都应该进行展示（不论如何，过滤展示的信息）
     */
    private List<KeyValueEntity> getNotStrictAllProperties(Properties properties, String filter) {
        List<KeyValueEntity> allProperties = new ArrayList<>(properties.size());
        for (String key : properties.stringPropertyNames()) {
            // A property whose live value is null is logged and removed from the system
            // properties; a failure to clear it is ignored, so listing continues.
            if (StringUtils.isNull(System.getProperty(key))) {
                // 值为空的属性记录日志并清除
                logger.error("SYS_PROPS: key = " + key + ", value = null");
                try {
                    System.clearProperty(key);
                } catch (Exception e) {
                    // do-nothing
                }
            }
            // 只有不属于始终不会展示的配置项信息，且通过过滤的配置项信息才会展示
            if (!isAlwaysNotShow(key) && (filter == null || matchIgnoreCase(key, filter) || matchIgnoreCase(System.getProperty(key), filter))) {
                allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
            }
        }
        return allProperties;
    }

    /**
     * 严格模式下，仅仅展示默认及允许展示的配置项信息，不允许展示的配置项优先级更高
     */
    private List<KeyValueEntity> getStrictAllProperties(Properties properties, String filter) {
        List<KeyValueEntity> allProperties = new ArrayList<>(properties.size());
        List<String> defaultShowList = getDefaultShowList();
        List<String> strictShowList = getStrictShowList(properties);
        List<String> strictNotShowList = getStrictNotShowList(properties);
        // Exclusions are applied after the extras are merged, so a name on both the show and
        // not-show lists stays hidden; for example, notshow "JVM_OPTS" drops that default.
        defaultShowList.addAll(strictShowList);
        defaultShowList.removeIf(strictNotShowList::contains);
        for (String key : properties.stringPropertyNames()) {
            // 仅仅对以上的允许项进行展示
            if (defaultShowList.contains(key) && (filter == null || matchIgnoreCase(key, filter) || matchIgnoreCase(System.getProperty(key), filter))) {
                allProperties.add(new KeyValueEntity(key, properties.getProperty(key)));
            }
        }
        return allProperties;
    }

    /**
     * 判断是否是始终不会展示的配置项
     */
    private boolean isAlwaysNotShow(String key) {
        // The default list ends with a comma, so the configured monitor.properties.always.notshow
        // value appends further names; it is read again on every call, and matching is exact and
        // case-sensitive, so a configured "a,b" hides the keys a and b.
        String alwaysNotShow = DEFAULT_ALWAYS_NOT_SHOW + System.getProperty(ALWAYS_NOT_SHOW);
        String[] alwaysNotShowArr = alwaysNotShow.split(",");
        for (String str : alwaysNotShowArr) {
            if (str.equals(key)) {
                return true;
            }
        }
        return false;
    }

}
