/*
 * Reads and writes UTF-8 string values under the Eye zookeeper root, and records the configured
 * zookeeper address in a governance table. getZKPath prefixes every caller-supplied child path
 * with the root path of the default zookeeper address. saveZK, getValue and addListener all go
 * through it, so callers pass paths relative to that root. isModifyZKUrl separately keeps one row
 * per cluster and key in t_monitor_govern_config in step with the address the caller passes in.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.GovZKFactory;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class EyeZkFactory {
	
	private static final Log log = LogFactory.getLog(EyeZkFactory.class);
	
	public static final String SLASH_STR = "/";
	
	/**
	 * Always connects to the default governance address; the region overload of getZKUrl is not
	 * used by any method here.
	 */
	public static CuratorFramework getZKClient() {
        return ZKFactory.getZKClient(EyeZkFactory.getZKUrl());
    }
    
    public static String getZKUrl() {
        return GovZKFactory.getZKUrl();
    }
    
    /**
     * 获取参数对应的zk地址
     * @param region
     * @return
     */
    public static String getZKUrl(final String region) {
        // A null or empty region falls back to the default governance address.
        if (StringUtils.isEmpty(region)) {
            return getZKUrl();
        }
        String configUrl = SystemProperties.getWithEnv(region);
        // If neither the region property nor configUrl is set, this returns null.
        if (configUrl == null) {
        	configUrl = SystemProperties.getWithEnv("configUrl");
        }
        return configUrl;
    }
    
    /**
     * 保存数据到zookeeper中的指定节点
     * @param childrenPath
     * @param value
     */
    public static void saveZK(final String childrenPath, final String value){
    	try {
    		// The node is checked and then either created or overwritten. A new node is persistent
    		// with an open ACL, and any missing parent containers are created with it. An existing
    		// node only has its data replaced.
    		String path = getZKPath(childrenPath);
    		CuratorFramework client = getZKClient();
    		// 判断目录是否已经存在
    		Stat exists = client.checkExists().forPath(path);
    		// 不存在路径，则创建路径
    		if (exists == null) {
    			client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT)
    				.withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(path,value.getBytes(StandardCharsets.UTF_8));
    		} else {
    			// 修改路径下的数据
    			client.setData().forPath(path,value.getBytes(StandardCharsets.UTF_8));
    		}
		} catch (Exception e) {
			// Any failure, including a null value reaching getBytes, surfaces as a KDException
			// wrapping the cause.
			throw new KDException(BosErrorCode.bOS,"saveZK error!", e);
		}
    }
    
    /**
     * 通过路径获取zookeeper中的指定属性的值
     * @param childrenPath
     * @return
     */
    public static String getValue(final String childrenPath) {
		try {
			String path = getZKPath(childrenPath);
			CuratorFramework client = getZKClient();
			// 判断目录是否已经存在
			Stat exists = client.checkExists().forPath(path);
			//不存在
			if (exists == null) {
				// A missing node yields null rather than an exception, while a node with empty
				// data yields an empty string.
				return null;
			}
			// 读取路径下的数据
			byte[] zkBytes = client.getData().forPath(path);
			return new String(zkBytes,StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS,"EyeZkFactory getValue error!", e);
		}
	}
    
    /** 拼接zk路径
     * @param childrenPath
     * @return
     */
    private static String getZKPath(final String childrenPath) {
    	StringBuilder pathSB = new StringBuilder();
    	//获取到根路径
        String rootPath = ZKFactory.getZkRootPath(getZKUrl());
        pathSB.append(rootPath);
        // A slash is inserted only when neither side supplies one: root "/kd" with child
        // "eye/conf" gives "/kd/eye/conf", and root "/kd" with child "/eye" gives "/kd/eye".
        if (!childrenPath.startsWith(EyeZkFactory.SLASH_STR) && !rootPath.endsWith(EyeZkFactory.SLASH_STR)) {
            pathSB.append(EyeZkFactory.SLASH_STR);
        }
        pathSB.append(childrenPath);
		return pathSB.toString();
	}
    
    /** 对路径添加监听器
     * @param childrenPath
     * @param configurationChangeListener
     */
    public static void addListener(final String childrenPath, final ConfigurationChangeListener configurationChangeListener){
    	// Registers the listener on a configuration bound to the same root-prefixed path that
    	// saveZK and getValue use.
    	ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(EyeZkFactory.getZKUrl(), getZKPath(childrenPath));
    	zkconfig.addConfigurationChangeListener(configurationChangeListener);
    }

    
    /**
     * Eye配置的zkUrl地址与数据库不一致时,写入DB
     * @param region
     * @param currentUrl
     * @return true - 配置与DB不一致(已写入DB)       false - 配置与DB一致或出错
     */
    public static boolean isModifyZKUrl(String region, String currentUrl){
    	
    	String govZKUrlKey = "";
    	// An empty region maps to the key gov.zk.url; otherwise the region string itself is used
    	// as the key.
    	if(StringUtils.isEmpty(region)) {
    		govZKUrlKey = "gov.zk.url";
    	}else {
    		govZKUrlKey = region;
    	}
    	try {
    		DBRequest dbRequest = new DBRequest();
    		//查询语句
    		String querySql = "select fgovkey,fgovvalue from t_monitor_govern_config  where fclustername = ? and fgovkey = ?";
            final List<Object> queryList = new ArrayList<Object>(2);
            // The parameters must follow the placeholder order: cluster name first, then key.
            Collections.addAll(queryList, Instance.getClusterName(),govZKUrlKey);
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
			// With no row yet, one is inserted with a new long id, the cluster, key, url and a
			// timestamp. Because the insert names no columns, these five values must match the
			// table's column order.
			if(rows.size() == 0) {
				//插入语句
    			String insertSql = "insert into t_monitor_govern_config values(?,?,?,?,?)";
    			List<Object> insertList = new ArrayList<Object>(5);
    			Collections.addAll(insertList, ID.genLongId(), Instance.getClusterName(), govZKUrlKey, currentUrl, LocalDateTime.now());
    			dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
    			MetadataFactory.getStatement().executeInsert(dbRequest);
    			return true;
			}else {
				// Only the first returned row is compared.
				String oldGovValue = rows.get(0).getString("fgovvalue");
				// An unchanged address writes nothing and returns false; any other value is
				// updated in place and reports true.
				if(currentUrl.equals(oldGovValue)) {
					return false;
				}else {
					log.info("Eye配置的zkUrl地址有变化...");
					//更新语句
					String updateSql = "update t_monitor_govern_config set fgovvalue= ?,fupdatetime = ? where fclustername = ? and fgovkey = ?";
	    			List<Object> updateList = new ArrayList<Object>(4);
	    			Collections.addAll(updateList, currentUrl, LocalDate.now(), Instance.getClusterName(), govZKUrlKey);
	    			dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
	    			MetadataFactory.getStatement().executeUpdate(dbRequest);
	    			return true;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and reported as false, the same result as an unchanged
			// address. This covers the query, insert or update, and a null currentUrl when a row
			// exists.
			log.warn(e);
			return false;
		}
    }
}
