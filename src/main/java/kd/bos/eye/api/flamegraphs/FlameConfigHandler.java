/*
 * Serves flame graph configuration over HTTP, taking the endpoint name from the text after
 * "/config/". getConfig returns the stored row, or defaults of 7 days and 30 seconds. saveConfig
 * parses posted JSON, checks both values against their bounds, then inserts or updates the single
 * row in t_monitor_flameconfig and writes an operation log. Database access happens only when the
 * system property isDBConfigured is true. Otherwise inserts and updates return 0 without writing,
 * and reads fall back to the defaults. The response code starts at -1 and becomes 0 only on a
 * successful endpoint.
 */
package kd.bos.eye.api.flamegraphs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;

public class FlameConfigHandler extends AbstractHttpHandler {
	private static Log LOGGER = LogFactory.getLog(FlameConfigHandler.class);
	private static final OpLogger OPLOGGER = OpLogManager.getLogger();
	private static final String PLACEHOLDER = "/config/";
	private static final String DEFAULT_FLAMECONFIG_MAXSTOREDAYS = "7";
	private static final String DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS = "30";

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		// Upper bounds come from JVM system properties on every request, defaulting to 14 days and
		// 36000 seconds, while the lower bounds 7 and 30 are fixed below.
		final Integer MAX_STORE_DAY = Integer.getInteger("monitor.flamegraph.maxStoreDay",14);
		final Integer MAX_SAMPLING_TIME_SECONDS = Integer.getInteger("monitor.flamegraph.maxSampleTimeSeconds",36000);
		ApiResponse<Object> response = new ApiResponse<Object>();
		response.setCode(-1);
		Map<String, Object> map = new HashMap<String, Object>(4);
		URI uri = exchange.getRequestURI();
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(PLACEHOLDER);
		// The endpoint is everything after the first "/config/"; for example,
		// "/x/config/saveConfig" gives "saveConfig".
		String endPoint = reqPath.substring(pos + PLACEHOLDER.length());

		try {
			if(endPoint.equals("getConfig")){
				map.put("flameConfigVO", getFlameConfigVO());
				response.setCode(0);
				response.setData(map);
				writeJson(JSONUtils.toString(response), exchange);
				return ;
			}else if(endPoint.equals("saveConfig")){
				FlameConfigVO flameConfigVOparam = ExchangeVueUtils.parseJsonFromPost(exchange, FlameConfigVO.class);
				if (flameConfigVOparam == null) {
					response.setMsg(LangRes.get("FlameConfigHandler_0","参数为空"));
					writeJson(JSONUtils.toString(response), exchange);
					return ;
				}
				// Both values arrive as strings, and a missing value is rejected before parsing.
				if (flameConfigVOparam.getMaxStoreDays()==null || flameConfigVOparam.getMaxSampleTimeSeconds()==null){
					response.setMsg(LangRes.get("FlameConfigHandler_1","非法输入"));
					writeJson(JSONUtils.toString(response), exchange);
					return ;
				}
				int maxStoreDayParam;
				int maxSamplingDurationParam;
				try{
					maxStoreDayParam = Integer.parseInt(flameConfigVOparam.getMaxStoreDays());
					maxSamplingDurationParam = Integer.parseInt(flameConfigVOparam.getMaxSampleTimeSeconds());
				} catch (NumberFormatException ex) {
					response.setMsg(LangRes.get("FlameConfigHandler_1","非法输入"));
					writeJson(JSONUtils.toString(response), exchange);
					return ;
				}
				// With the default upper bound of 14, a value of 10 passes, while 5 or 20 returns
				// the error with code -1.
				if (maxStoreDayParam < 7 || maxStoreDayParam > MAX_STORE_DAY){
					response.setMsg(LangRes.get("FlameConfigHandler_2","最大保存时长非法输入，请检查"));
					writeJson(JSONUtils.toString(response), exchange);
					return ;
				}
				// Sampling seconds must lie between 30 and the configured maximum; with defaults,
				// 60 passes and 20 fails.
				if (maxSamplingDurationParam < 30 || maxSamplingDurationParam > MAX_SAMPLING_TIME_SECONDS){
					response.setMsg(LangRes.get("FlameConfigHandler_2","最大保存时长非法输入，请检查"));
					writeJson(JSONUtils.toString(response), exchange);
					return ;
				}

				Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
				// The user name is taken from the session stored under this request's token and is
				// written into the audit columns.
				String userName = userInfo.get("user");

				// One config row is assumed. If a row exists, its id is reused for an update;
				// otherwise a new row is inserted.
				FlameConfigVO flameConfigVOfromDB = getFlameConfigVOFromDB();
				if (flameConfigVOfromDB == null){
					//新增
					insertFlameConfigVO(userName, flameConfigVOparam);
					OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("FlameConfigHandler_3","火焰图配置"), LangRes.get("FlameConfigHandler_5","新增火焰图配置"));
				} else {
					//更新
					flameConfigVOparam.setId(flameConfigVOfromDB.getId());
					// The stored id is copied onto the submitted object so that the update's WHERE
					// fid targets the existing row.
					updateFlameConfigVO(userName, flameConfigVOparam);
					OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("FlameConfigHandler_3","火焰图配置"), LangRes.get("FlameConfigHandler_6","更新火焰图配置"));
				}

				// The submitted values are echoed back, with the id set only on the update path.
				map.put("flameConfigVO", flameConfigVOparam);
				response.setCode(0);
				response.setData(map);
				writeJson(JSONUtils.toString(response), exchange);
				return ;
			}else{
				// An unknown endpoint gets the initial code -1 and no message.
				writeJson(JSONUtils.toString(response), exchange);
			}

		}catch(Exception e){
			// Any exception, including the KDException thrown by the database helpers, becomes
			// code -1 with the exception's message.
			response.setCode(-1);
			response.setMsg("flameConfig exception, message: " + e.getMessage());
			writeJson(JSONUtils.toString(response), exchange);
		}

	}

	/**
	 * Boolean.getBoolean is true only when the system property equals "true" ignoring case;
	 * otherwise nothing is written and 0 is returned.
	 */
	private int insertFlameConfigVO(String userName, FlameConfigVO flameConfigVO){
		//Flameconfig config_from_db
		if (Boolean.getBoolean("isDBConfigured")) {
			return insertFromDB(userName, flameConfigVO);
		}else{
			return 0;
		}
	}

	private int insertFromDB(String userName, FlameConfigVO flameConfigVO){
		DBRequest dbRequest = new DBRequest();
		String insertSql = "insert into t_monitor_flameconfig(fid,fmaxstoredays,fmaxSampleTimeSeconds,fcreatoruser,fcreatetime,fupdateuser,fupdatetime) values (?,?,?,?,?,?,?)";
		List<Object> insertList = new ArrayList<Object>(7);
		// The fid comes from DB.genLongId for this table. The creator and updater are the same
		// user, and the two timestamps come from separate now() calls. Parsing cannot fail here
		// because handle0 already validated both numbers.
		Collections.addAll(insertList, DB.genLongId("T_MONITOR_FLAMECONFIG"), Integer.parseInt(flameConfigVO.getMaxStoreDays()),
				Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()), userName, LocalDateTime.now(), userName, LocalDateTime.now());

		DBRequest.InsertRequest insertRequest = new DBRequest.InsertRequest(insertSql,  insertList);
		dbRequest.setInsertRequest(insertRequest);
		try {
			int insertSize = MetadataFactory.getStatement().executeInsert(dbRequest);
			return insertSize;
		} catch (Exception e) {
			// Wraps any database failure so that handle0's catch turns it into an error response.
			throw new KDException(BosErrorCode.paramError, e);
		}
	}

	private int updateFlameConfigVO(String userName, FlameConfigVO flameConfigVO){
		//Flameconfig config_from_db
		if (Boolean.getBoolean("isDBConfigured")) {
			return  updateFromDB(userName, flameConfigVO);
		}else{
			return 0;
		}
	}

	private int updateFromDB(String userName, FlameConfigVO flameConfigVO){
		DBRequest dbRequest = new DBRequest();
		// Only the two limits and the update audit fields change; the creator columns are left as
		// inserted.
		String updateSql = "update t_monitor_flameconfig set fmaxstoredays=?,fmaxSampleTimeSeconds=?,fupdateuser=?,fupdatetime=? where fid = ?";
		List<Object> updateList = new ArrayList<Object>(5);
		Collections.addAll(updateList, Integer.parseInt(flameConfigVO.getMaxStoreDays()),
				Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()), userName,LocalDateTime.now(), flameConfigVO.getId());

		DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql,  updateList);
		dbRequest.setUpdateRequest(updateRequest);
		try {
			int insertSize = MetadataFactory.getStatement().executeUpdate(dbRequest);
			return insertSize;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, e);
		}
	}

	/**
	 * Returns null when the database is disabled, which sends saveConfig down the insert path;
	 * that path then also writes nothing.
	 */
	private static FlameConfigVO getFlameConfigVOFromDB(){
		//Flameconfig config_from_db
		if (Boolean.getBoolean("isDBConfigured")) {
			return getFromDB();
		}else{
			return null;
		}
	}


	/**
	 * Falls back to defaults when the database is disabled or the table is empty, so callers
	 * always get a non-null object.
	 */
	public static FlameConfigVO getFlameConfigVO() {
		//Flameconfig config_from_db
		if (Boolean.getBoolean("isDBConfigured")) {
			FlameConfigVO resultFlameConfigVO = getFromDB();
			if (resultFlameConfigVO != null) {
				return resultFlameConfigVO;
			}
		}

		return getDefaultFlameConfigVO();
	}

	/**
	 * The default object carries no id.
	 */
	private static FlameConfigVO getDefaultFlameConfigVO(){
		FlameConfigVO flameConfigVO = new FlameConfigVO();
		flameConfigVO.setMaxStoreDays(DEFAULT_FLAMECONFIG_MAXSTOREDAYS);
		flameConfigVO.setMaxSampleTimeSeconds(DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS);
		return flameConfigVO;
	}

	private static FlameConfigVO getFromDB() {
		DBRequest dbRequest = new DBRequest();
		// The query has no WHERE clause, so the first returned row is taken as the configuration.
		String querySql = "select fid,fmaxstoredays,fmaxSampleTimeSeconds from t_monitor_flameconfig";
		dbRequest.setQueryRequest(new DBRequest.QueryRequest( querySql, new ArrayList<Object>()));
		try {
			List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
			if(CollectionUtils.isNotEmpty(retunList) ) {
				Result result = retunList.get(0);
				FlameConfigVO flameConfigVO = new FlameConfigVO();
				flameConfigVO.setId(Long.parseLong(result.getString("fid")));
				flameConfigVO.setMaxStoreDays(result.getString("fmaxstoredays"));
				flameConfigVO.setMaxSampleTimeSeconds(result.getString("fmaxsampletimeseconds"));
				return flameConfigVO;
			} else{
				return null;
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, e);
		}
	}
}
