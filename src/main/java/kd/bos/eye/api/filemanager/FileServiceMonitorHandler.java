/*
 * Dispatches file-server monitoring actions, chosen by the path text after "/server/", to the
 * attachment FileServerManage and returns the results in an ApiResponse JSON map. Read actions
 * report server health, disk URLs, directory trees, child entries, single files and searches
 * across disks; buildScript groups selected files by source disk into copy or rm scripts;
 * downloadScript streams those scripts back as one zip. Only downloadScript writes its own
 * response and returns early, and every other path ends in writeJson. Any exception sets code -1
 * with a stack trace. Messages coming from the file server are localized through a reverse lookup
 * in bundled term files.
 */
package kd.bos.eye.api.filemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.AlarmConfigHandler;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.manage.DiskUrlInfo;
import kd.bos.fileservice.manage.FileMsgInfo;
import kd.bos.fileservice.manage.FileServerManage;
import kd.bos.fileservice.manage.FileServerManageFactory;
import kd.bos.fileservice.manage.FileServerMsgInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang.StringUtils;

public class FileServiceMonitorHandler extends AbstractHttpHandler {

    private static final String PLACEHOLDER = "/server/";
    private static final Log log = LogFactory.getLog(AlarmConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse();
        Map<String,Object> dataMap = new HashMap<>(4);
        // Success is assumed up front; only the catch block switches the code to -1.
        response.setCode(0);

        try {
            URI uri = exchange.getRequestURI();
            String reqPath = uri.getPath();
            // The action is everything after the first "/server/", e.g. "/x/server/getFileMsgInfo"
            // gives "getFileMsgInfo"; if the marker is missing, pos is -1 and the substring starts
            // at index 7.
            int pos = reqPath.indexOf(PLACEHOLDER);
            String actionType = reqPath.substring(pos + PLACEHOLDER.length());
            FileServerManage fileServerManage = FileServerManageFactory.getAttachmentFileServerManage();
            if ("getFileServerMsgInfo".equals(actionType)) {
                //获取文件服务健康状态信息
                FileServerMsgInfo fileServerMsgInfo = fileServerManage.getFileServerMsgInfo();
                dataMap.put("isAvailable",fileServerMsgInfo.isAvailable());
                // The server's availability message is passed through getLangStr so a Chinese text
                // is replaced by its localized form when one is found.
                dataMap.put("msg",getLangStr(fileServerMsgInfo.getAvailableMsg()));
                dataMap.put("version",fileServerMsgInfo.getFileServiceVersion().toString());
                dataMap.put("maxDirectoryScanDepth",fileServerMsgInfo.getMaxDirectoryScanDepth());
            } else if ("getDiskUrlInfoList".equals(actionType)) {
                //参数:withSpaceMsg 是否取数据中心及磁盘空间信息
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                // Space and data-center details are fetched only when withSpaceMsg is exactly
                // "true"; any other value or absence means false.
                List<DiskUrlInfo> diskUrlInfoList = fileServerManage.getDiskUrlInfoList("true".equals(params.get("withSpaceMsg")));
                for (DiskUrlInfo diskUrlInfo : diskUrlInfoList) {
                    // Mutates the returned DiskUrlInfo objects in place so the serialized list
                    // carries localized messages.
                    diskUrlInfo.setMsg(getLangStr(diskUrlInfo.getMsg()));
                }
                dataMap.put("diskUrlInfos", diskUrlInfoList);
            } else if ("getFileMsgTreeTableData".equals(actionType)) {
                //参数:diskUrl
                //参数:depth
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String diskUrl = params.get("diskUrl");
                String depthStr = params.get("depth");
                if (StringUtils.isEmpty(diskUrl) || StringUtils.isEmpty(depthStr)) {
                    throw new KDException(BosErrorCode.bOS, "The param 'diskUrl'/'depth' can not be null!");
                }
                // A non-numeric depth throws NumberFormatException, which the catch reports as
                // code -1.
                int depth = Integer.parseInt(depthStr);
                String fileMsgTreeJsonData = fileServerManage.getFileMsgTreeJsonData(diskUrl, depth);
                JSONObject jsonObject = JSONObject.parseObject(fileMsgTreeJsonData);
                List<String> expandedKeys = new ArrayList<>(2);
                // Collects, in pre-order, the sourceDiskUrl+filePath key of every node that has
                // children; leaf nodes contribute nothing.
                buildExpandedKeys(jsonObject, expandedKeys);
                dataMap.put("fileMsgTreeTableData", jsonObject);
                dataMap.put("expandedKeys", expandedKeys);
            } else if ("getChildrenFileMsgInfoList".equals(actionType)) {
                //参数:diskUrl
                //参数:filePath
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String diskUrl = params.get("diskUrl");
                String filePath = params.get("filePath");
                if (StringUtils.isEmpty(diskUrl) || StringUtils.isEmpty(filePath)) {
                    throw new KDException(BosErrorCode.bOS, "The param 'diskUrl'/'depth' can not be null!");
                }
                dataMap.put("childrenFileMsgInfoList", fileServerManage.getChildrenFileMsgInfoList(diskUrl, filePath));
            } else if ("getFileMsgInfo".equals(actionType)) {
                //参数:diskUrl
                //参数:filePath
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String diskUrl = params.get("diskUrl");
                String filePath = params.get("filePath");
                if (StringUtils.isEmpty(diskUrl) || StringUtils.isEmpty(filePath)) {
                    throw new KDException(BosErrorCode.bOS, "The param 'diskUrl'/'depth' can not be null!");
                }
                dataMap.put("fileMsgInfo", fileServerManage.getFileMsgInfo(diskUrl, filePath));
            } else if ("getMatchFileMsgInfoList".equals(actionType)) {
                //searchRule是文件深度搜索; fullFilePathSearch是文件路径精准搜索
                //参数:searchTypeValue searchRule:文件深度搜索 fullFilePathSearch:路径精准搜索
                //参数:searchKeys 搜索字符串
                //参数:searchScanSize 模糊搜索下,搜索深度
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String searchTypeValue = params.get("searchTypeValue");
                String searchScanSize = params.get("searchScanSize");
                String searchKeys = params.get("searchKeys");
                if (StringUtils.isEmpty(searchTypeValue) || StringUtils.isEmpty(searchKeys)) {
                    throw new KDException(BosErrorCode.bOS, "The param 'searchTypeValue'/'searchKey' can not be null!");
                }
                // Trimming happens before the length check, so " ab " becomes "ab" and is rejected
                // as shorter than 3.
                searchKeys = searchKeys.trim();
                if (searchKeys.length() < 3) {
                    throw new KDException(BosErrorCode.bOS, "The length of param 'searchKey' must >=3!");
                }
                // Space info is not needed for searching; disks whose status is "Error" are
                // skipped in both search modes.
                List<DiskUrlInfo> diskUrlInfoList = fileServerManage.getDiskUrlInfoList(false);
                List<FileMsgInfo> matchFileMsgInfoList = new ArrayList<>(10);
                // Exact mode treats searchKeys as a full file path and asks each usable disk for
                // it, so the result has at most one entry per disk.
                if ("fullFilePathSearch".equals(searchTypeValue)) {
                    //单文件搜索
                    for (DiskUrlInfo diskUrlInfo : diskUrlInfoList) {
                        if ("Error".equals(diskUrlInfo.getStatus())) {
                            continue;
                        }
                        FileMsgInfo fileMsgInfo = fileServerManage.getFileMsgInfo(diskUrlInfo.getDiskUrl(), searchKeys);
                        if (fileMsgInfo != null) {
                            matchFileMsgInfoList.add(fileMsgInfo);
                        }
                    }
                } else {
                    //模糊搜索
                    if (StringUtils.isEmpty(searchScanSize) || "undefined".equals(searchScanSize)) {
                        throw new KDException(BosErrorCode.bOS, new Object[]{LangRes.get("FileServiceMonitorHandler_7","搜索目录深度不能为空！")});
                    }
                    int scanSize = Integer.parseInt(searchScanSize.trim());
                    // Space-separated keys become a comma-separated wildcard list, e.g. "abc x*y"
                    // gives "*abc*,x*y".
                    String matchRules = getMatchRules(searchKeys);
                    for (DiskUrlInfo diskUrlInfo : diskUrlInfoList) {
                        if ("Error".equals(diskUrlInfo.getStatus())) {
                            continue;
                        }
                        // Matches from every usable disk are appended in disk-list order, with no
                        // de-duplication.
                        matchFileMsgInfoList.addAll(fileServerManage.getMatchFileMsgInfoList(diskUrlInfo.getDiskUrl(), matchRules, scanSize));
                    }
                }
                dataMap.put("matchFileMsgInfoList", matchFileMsgInfoList);
            } else if ("buildScript".equals(actionType)) {
                //参数:scType, fileMsgInfoList(元素见FileMsgInfo)
                InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), "utf-8");
                String query = CharStreams.toString(isr);
                String paramStr = kd.bos.dataentity.utils.StringUtils.trimToNull(query);
                // 构建JSONObject对象
                JSONObject jsonObject = JSONObject.parseObject(paramStr);
                String scType = (String) jsonObject.get("scType");
                if (StringUtils.isEmpty(scType) || jsonObject.get("fileMsgInfoList") == null) {
                    throw new KDException(BosErrorCode.bOS, "The param 'scType'/'fileMsgInfoList' can not be null!");
                }
                String fileMsgInfoListStr = String.valueOf(jsonObject.get("fileMsgInfoList"));
                // The list is re-serialized with String.valueOf and cast back so each element
                // becomes a FileMsgInfo.
                List<FileMsgInfo> fileMsgInfoList = (List<FileMsgInfo>) JSONUtils.cast(fileMsgInfoListStr, true, List.class, new Class[]{FileMsgInfo.class});
                //根据diskUrl进行分组，并定位到文件路径
                Map<String, List<String>> filePathsMap = new HashMap<>(2);
                for (FileMsgInfo fileMsgInfo : fileMsgInfoList) {
                    String sourceDiskUrl = fileMsgInfo.getSourceDiskUrl();
                    if (filePathsMap.get(sourceDiskUrl) == null) {
                        filePathsMap.put(sourceDiskUrl, new ArrayList<>(1));
                    }
                    filePathsMap.get(sourceDiskUrl).add(fileMsgInfo.getFilePath());
                }
                List<String> scriptUrls = new ArrayList<>();
                if ("copy".equals(scType)) {
                    //参数targetDiskUrl
                    String targetDiskUrl = (String) jsonObject.get("targetDiskUrl");
                    if (StringUtils.isEmpty(targetDiskUrl)) {
                        throw new KDException(BosErrorCode.bOS, "The param 'targetDiskUrl' can not be null!");
                    }
                    for (Map.Entry<String, List<String>> entry : filePathsMap.entrySet()) {
                        String url = fileServerManage.buildCopyScript(entry.getKey(), targetDiskUrl, entry.getValue().toArray(new String[0]));
                        scriptUrls.add(url);
                    }
                    // The operation log is written only after every copy script has been built; a
                    // failure part-way throws before logging.
                    OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("FileServiceMonitorHandler_4","文件搜索"), LangRes.get("FileServiceMonitorHandler_5","拷贝脚本"));
                } else if ("rm".equals(scType)) {
                    for (Map.Entry<String, List<String>> entry : filePathsMap.entrySet()) {
                        String url = fileServerManage.buildRmScript(entry.getKey(), entry.getValue().toArray(new String[0]));
                        scriptUrls.add(url);
                    }
                    // Same flow as copy but without a target; logged as a delete-script execution
                    // once all scripts exist.
                    OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("FileServiceMonitorHandler_4","文件搜索"), LangRes.get("FileServiceMonitorHandler_6","删除脚本"));
                } else {
                    throw new KDException(BosErrorCode.bOS, "buildScript error: unsupported scType " + scType);
                }
                // URLs are joined with commas, the same separator downloadScript splits on.
                dataMap.put("scriptUrls", buildStrBySplitChar(scriptUrls, ","));
            } else if ("downloadScript".equals(actionType)) {
                //参数scriptUrls
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                String scriptUrls = params.get("scriptUrls");
                if (StringUtils.isEmpty(scriptUrls)) {
                    throw new KDException(BosErrorCode.bOS, "The param 'scriptUrls' can not be null!");
                }
                List<BatchDownloadRequest.File> downloadFiles = new ArrayList<>(1);
                // Each URL is trimmed and must start with "/tempfile", otherwise the whole request
                // fails; its entry name in the zip is the text after the last "/".
                for (String url : scriptUrls.split(",")) {
                    url = url.trim();
                    if (!url.startsWith("/tempfile")) {
                        throw new KDException(BosErrorCode.bOS, "The param 'scriptUrls' is illegal, scriptUrls=" + scriptUrls);
                    }
                    downloadFiles.add(new BatchDownloadRequest.File(url.substring(url.lastIndexOf("/") + 1), url));
                }
                // Input made only of commas, e.g. ",", splits into no elements, so nothing is
                // streamed and a code-0 JSON response with an empty data map follows.
                if (!downloadFiles.isEmpty()) {
                    String zipName = "script.zip";
                    String userAgent = "attachment;filename=" + zipName;
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.getResponseHeaders().add("Content-Disposition", userAgent);
                    // Headers must be set before sendResponseHeaders; a length of 0 makes the
                    // server stream the body chunked, as the zip size is unknown.
                    exchange.sendResponseHeaders(202, 0);
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    BatchDownloadRequest downloadRequest = new BatchDownloadRequest(zipName);
                    downloadRequest.setFiles(downloadFiles.toArray(new BatchDownloadRequest.File[0]));
                    fileService.batchDownload(downloadRequest, exchange.getResponseBody(), userAgent);
                    // Closing the exchange and returning skips writeJson, since the body already
                    // holds the zip.
                    exchange.close();
                    //这里直接结束调用,不向前端刷json
                    return;
                }
            } else {
                throw new KDException(BosErrorCode.bOS, "unsupported actionType:" + actionType);
            }
        } catch (Exception e) {
            response.setCode(-1);
            // For socket timeouts, the cause's message is placed in front of the stack trace so
            // the timeout reason comes first.
            if (e.getCause() instanceof SocketTimeoutException) {
                response.setMsg(e.getCause().getMessage() + ExceptionHandler.getExceptionStackTrace(e));
            } else {
                response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
            }
            log.error(e);
        }
        // Data is attached even after a failure, holding whatever entries were put before the
        // exception.
        response.setData(dataMap);
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Joins with the separator between elements only: ["a","b"] gives "a,b" and an empty list
     * gives "".
     */
    private String buildStrBySplitChar(List<String> stringList, String splitChar) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stringList.size(); i++) {
            sb.append(stringList.get(i));
            if (i != stringList.size() - 1) {
                sb.append(splitChar);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on single spaces, so consecutive spaces yield empty keys: "a  b" gives "*a*,**,*b*".
     * Keys that already contain "*" are kept as written, and flag counts position to avoid a
     * trailing comma.
     */
    private String getMatchRules(String searchKeys) {
        StringBuilder matchRules = new StringBuilder();
        String[] keyArr = searchKeys.split(" ");
        int flag = 0;
        for (String key : keyArr) {
            flag++;
            if (key.contains("*")) {
                matchRules.append(key);
            } else {
                matchRules.append("*").append(key).append("*");
            }
            if (flag != keyArr.length) {
                matchRules.append(",");
            }
        }
        return matchRules.toString();
    }

    /**
     * Recursive pre-order walk; a node with no or empty "children" adds no key and ends that
     * branch.
     */
    private static void buildExpandedKeys(JSONObject node, List<String> expandedKeys) {
        JSONArray children = node.getJSONArray("children");
        if (children == null || children.isEmpty()) {
            return;
        }
        expandedKeys.add(node.getString("sourceDiskUrl") + node.getString("filePath"));
        for (int i = 0; i < children.size(); i++) {
            JSONObject childNode = children.getJSONObject(i);
            buildExpandedKeys(childNode, expandedKeys);
        }
    }

    //传入中文,查找对应的语言KEY,返回该KEY的多语言文本
    private static String getLangStr(String value) {
        // Finds the first key in the Chinese term file whose text equals value, then returns that
        // key's text from the localized term file. If no key matches or either read fails
        // (logged), value itself is returned. Both files are re-read and parsed on every call. A
        // null value fails inside the first try, is logged, and null is returned.
        String targetKey = null;
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("filemanager/FileManagerTerm_zh_CN.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resourceAsStream)))) {
            // 读取文件内容
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            // 解析JSON对象
            JSONObject jsonObject = JSON.parseObject(json.toString());
            // 搜索目标值
            for (String key : jsonObject.keySet()) {
                String val = jsonObject.getString(key);
                // When several keys share the same text, the first one iterated wins.
                if (value.equals(val)) {
                    targetKey = key;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("parse error!", e);
        }
        if (targetKey != null) {
            try (InputStream resourceAsStream = LangResourceStreamFactory.getResourceStream(FileServiceMonitorHandler.class.getClassLoader(), "filemanager/FileManagerTerm.json");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resourceAsStream)))) {
                // 读取文件内容
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                // 解析JSON对象
                JSONObject jsonObject = JSON.parseObject(json.toString());
                // 取KEY对应的文本
                return jsonObject.getString(targetKey);
            } catch (Exception e) {
                log.error("parse error!", e);
            }
        }
        return value;
    }

}
