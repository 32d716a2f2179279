/*
 * Decides, per SSO client, whether third-party login is enabled and whether a remote IP may use
 * it. Both answers come from per-client caches filled on first use. The enable flag comes from
 * eye.sso.<client>.enable, defaulting to true. The whitelist comes from the
 * eye.sso.<client>.whitelist system property. Each entry gets a configuration listener, registered
 * once, that updates the cached object in place.
 */
package kd.bos.eye.api.sso;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * description: 白名单校验
 */
public class WhitelistVerify {

    private static final Log logger = LogFactory.getLog(WhitelistVerify.class);
    private static final String SSO_ENABLE = "eye.sso.%s.enable";
    private static final String SSO_WHITE_LIST = "eye.sso.%s.whitelist";

    /**
     * Listeners mutate these values in place, so a cached object is never replaced once created.
     */
    private static final Map<String, AtomicBoolean> clientEnable = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> whiteList = new ConcurrentHashMap<>();

    public static boolean isClientEnable(String client) {
        if (client == null || client.length() == 0) {
            return false;
        }
        // computeIfAbsent creates the flag and registers its observer once per client; later calls
        // only read the flag. A blank client is refused before any entry is made.
        boolean enable = clientEnable.computeIfAbsent(client, k -> {
            String rs_key = String.format(SSO_ENABLE, client);
            AtomicBoolean clientEnabled = new AtomicBoolean(true);
            ConfigurationUtil.observeBoolean(rs_key, true, value -> clientEnabled.set(value.booleanValue()));
            return clientEnabled;
        }).get();
        return enable;
    }

    public static boolean isClientWhite(String client, String clientRemoteIp) {
        if (client == null || client.length() == 0 || clientRemoteIp == null || clientRemoteIp.length() == 0) {
            return false;
        }
        Set<String> clientWhiteList = whiteList.computeIfAbsent(client, k -> {
            String whitelistKey = String.format(SSO_WHITE_LIST, k);
            final String whiteListStr = System.getProperty(whitelistKey);
            logger.info("WhitelistVerify whitelistKey:" + whitelistKey + ",whiteListStr:" + whiteListStr);
            Set<String> whiteSet = new HashSet<>();
            if (whiteListStr != null && whiteListStr.length() > 0) {
                // Entries split on commas or semicolons. A trailing wildcard is normalised by
                // stripping "*" and "*." repeatedly, e.g. 10.1.*.* becomes 10.1.*, which is then
                // matched as the prefix "10.1.".
                String[] whiteIds = whiteListStr.split(",|;");
                for (String whiteId1 : whiteIds) {
                    if (whiteId1.endsWith("*")) {
                        while (whiteId1.endsWith("*") || whiteId1.endsWith("*.")) {
                            whiteId1 = whiteId1.substring(0, whiteId1.length() - 1);
                        }
                        whiteId1 = whiteId1 + "*";
                    }
                    whiteSet.add(whiteId1);
                }
            }
            // Clears and refills the same set held in the cache, re-reading the system property
            // with the same parsing.
            ConfigurationUtil.observeChange(whitelistKey, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    final String whiteListStr = System.getProperty(whitelistKey);
                    logger.info("WhitelistVerify change whitelistKey:" + whitelistKey + ",whiteListStr:" + whiteListStr);
                    whiteSet.clear();
                    if (whiteListStr != null && whiteListStr.length() > 0) {
                        String[] whiteIds = whiteListStr.split(",|;");
                        for (String whiteId : whiteIds) {
                            if (whiteId.endsWith("*")) {
                                while (whiteId.endsWith("*") || whiteId.endsWith("*.")) {
                                    whiteId = whiteId.substring(0, whiteId.length() - 1);
                                }
                                whiteId = whiteId + "*";
                            }
                            whiteSet.add(whiteId);
                        }
                    }
                }
            });
            return whiteSet;
        });
        // An unset or empty whitelist denies every IP.
        if (clientWhiteList.isEmpty()) {
            return false;
        }
        // A wildcard entry matches by prefix, its text minus the final "*"; any other entry must
        // equal the IP exactly.
        for (String whiteId : clientWhiteList) {
            if (whiteId.endsWith("*") && clientRemoteIp.startsWith(whiteId.substring(0, whiteId.length() - 1))) {
                return true;
            }
        }
        return clientWhiteList.contains(clientRemoteIp);
    }
}
