/*
 * Serves the thread-monitoring page. It reads the query string into per-request fields, picks the
 * cluster nodes to inspect by application name or IP, and fetches each node's thread dump as JSON
 * through that node's monitor proxy URL on a four-thread pool. Each fetched dump gets log,
 * call-chain and new-window links added to its thread names, plus stop buttons for users who hold
 * the permission. All threads are then merged, sorted by run time and numbered, and the HTML is
 * built from a title and filter form, any dead locks, and one block per thread. The fields written
 * in handle0, and exceptionNodes filled by the fetch workers, are read later by the renderers, so
 * rendering has to follow the fetch; a request carrying ajaxAppName gets a JSON IP list for the
 * dropdown instead.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.mservice.sdk.extension.ConcurrentHashSet;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTTP handler for the thread dump page. Its filter fields are overwritten at the start of every
 * handle0 call and are read by the HTML builders later in that same call.
 */
public class NewThreadDumpHandler extends AbstractHttpHandler {

    /**
     * Header key that, paired with PROXY_HEADER_VALUE, is put on each outgoing request for a
     * node's thread dump in getThreadDumpInfoJsonFromUrl.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(NewThreadDumpHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;
    /**
     * Read timeout for node fetches, in seconds, taken from the monitor.proxy.readtimeout system
     * property with a default of 10; it is multiplied by 1000 when passed to HttpClients.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));
    /**
     * Connect timeout for node fetches, in seconds, from monitor.proxy.connecttimeout with a
     * default of 5, so 5000 ms unless the property is set.
     */
    private static final int CONNECTION_TIME_OUT =
            Integer.parseInt(System.getProperty("monitor.proxy.connecttimeout", "5"));

    /**
     * 用于存储获取线程信息异常的节点
     */
    private ConcurrentHashSet<NodeInfo> exceptionNodes = new ConcurrentHashSet<>(16);

    /**
     * Filter values for the current request. A value of "*" in appNameParam or ipParam means that
     * dimension is not filtered, and both fields decide which dropdown option titleToHTML marks as
     * selected.
     */
    private String appNameParam = "*";
    private String ipParam = "*";
    /**
     * Number chosen by setSelectChecked. The base is 8, the 4 bit marks live, 2 marks web threads
     * and 1 marks service threads, while 6 and 7 stand for MQ consumers; the initial 12 (base plus
     * live) selects the all-active-threads option.
     */
    private int selected = 12;
    private String keyParam = "";
    private String excludeKeyParam = "";
    /**
     * Number of stack frames shown before the rest are folded away. rowParamToInt keeps it at 1 or
     * more, with 20 as the default.
     */
    private int rowParam = 20;
    private boolean isOpenParam = false;
    /**
     * True when the isLive parameter is absent, so the Active Thread checkbox starts checked on a
     * plain page load and clears only once the form is submitted without it.
     */
    private boolean isLiveParam = false;
    private boolean webThreadParam = false;
    private boolean serviceThreadParam = false;
    /**
     * Like webThreadParam and serviceThreadParam, this is set from the mere presence of its
     * parameter and is read only to decide the checked state of a checkbox in
     * getThreadTypeSelectHTMLNew.
     */
    private boolean MQconsumerThreadParam = false;

    /**
     * CSS样式
     */
    String CSS =
            "<style>\n" + "    .modal {\n" + "        display: none;\n" + "        position: fixed;\n" + "        z-index: 1;\n"
                    + "        padding-top: 100px;\n" + "        left: 0;\n" + "        top: 0;\n" + "        width: 100%;\n"
                    + "        height: 100%;\n" + "        overflow: auto;\n" + "        background-color: rgb(0,0,0);\n"
                    + "        background-color: rgba(0,0,0,0.4);\n" + "    }\n" + "    .modal-content {\n"
                    + "        background-color: #fefefe;\n" + "        margin: auto;\n" + "        padding: 20px;\n"
                    + "        border: 1px solid #888;\n" + "        width: 60%;\n" + "    }\n" + "    .close {\n"
                    + "        color: #aaaaaa;\n" + "        float: right;\n" + "        font-size: 28px;\n"
                    + "        font-weight: bold;\n" + "    }\n" + "    .close:hover,\n" + "    .close:focus {\n"
                    + "        color: #000;\n" + "        text-decoration: none;\n" + "        cursor: pointer;\n"
                    + "    }\n" + "    .go-top {\n" + "        position: fixed;\n" + "        bottom: 20px;\n"
                    + "        right: 20px;\n" + "    }  \n" + "    .go-top a {\n" + "        display: block;\n"
                    + "        text-decoration: none;\n" + "        color: white;\n"
                    + "        background-color: #409eff;\n" + "        border: 1px solid #ccc;\n"
                    + "        padding: 5px 5px;\n" + "        border-radius: 5px;\n"
                    + "        letter-spacing: 2px;\n" + "    }"
                    + "    .go-top a:hover {\n" + "        color: white;\n"
                    + "        background-color:#66b1ff;\n"
                    + "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n" + "    }  \n"
                    + "    .search {\n" + "        color: white;\n" + "        background-color:#409eff;\n"
                    + "        border-radius:4px;\n" + "        border: 1px solid #409eff;\n" + "    }  \n"
                    + "    .search:hover {\n" + "        color: white;\n" + "        background-color:#66b1ff;\n"
                    + "        border-radius:4px;\n" + "        border: 1px solid #66b1ff;\n" + "    }  \n"
                    + "    .review:link {\n" + "        color: #409eff;\n" + "    }  \n" + "    .review:visited {\n"
                    + "        color: #8f31a7;\n" + "    }  \n" + "    .review:hover {\n" + "        color: #8f31a7;\n"
                    + "    }  \n" + "    .review:active {\n" + "        color: red;\n" + "    }  \n"
                    + "    .review1:link {\n" + "        color: #409eff;\n" + "    }  \n"
                    + "    .review1:visited {\n" + "        color: #409eff;\n" + "    }  \n"
                    + "    .review1:hover {\n" + "        color: #8f31a7;\n" + "    }  \n"
                    + "    .review1:active {\n" + "        color: red;\n" + "    }  \n" + "    .line1 {\n"
                    + "        color: black;\n" + "        font-weight:bold;\n" + "        font-size:15px;\n"
                    + "    }  \n" + "    .line2 {\n" + "        color: #409eff;\n" + "        font-weight:bold;\n"
                    + "        font-size:14px;\n" + "    }  \n" + "    .line3 {\n" + "        color: black;\n"
                    + "        font-weight:350;\n" + "        font-size:14px;\n" + "        line-height: 23px;\n"
                    + "    }  \n" + "</style>";

    /**
     * JavaScript脚本放在html头部
     */
    private static final String SCRIPT =
            "<script>\n" + "    function getIP(appName) {\n" + "        var url = \"./newthreaddump?ajaxAppName=\" + appName;\n"
                    + "        ajaxGet(url, function (response) {\n"
                    + "            var ipNode = document.getElementById(\"ip\");\n"
                    + "            ipNode.options.length = 1;\n" + "            ipJSON = JSON.parse(response);\n"
                    + "            var ipList = ipJSON.ips;\n"
                    + "            var exceptionIpList = ipJSON.exceptionIps;\n"
                    + "            for (var i = 0; i < ipList.length; i++) {\n"
                    + "                var textNode = document.createTextNode(ipList[i]);\n"
                    + "                var optionNode = document.createElement(\"option\");\n"
                    + "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n"
                    + "                    optionNode.style.color = \"red\";\n" + "                }\n"
                    + "                optionNode.appendChild(textNode);\n"
                    + "                ipNode.appendChild(optionNode);\n" + "            }\n" + "        });\n"
                    + "\n" + "        function isExceptionIp(ip, exceptionIpList) {\n" + "            var flag = false;\n"
                    + "            for (var i = 0; i < exceptionIpList.length; i++) {\n"
                    + "                if (ip === exceptionIpList[i]) {\n" + "                    flag = true;\n"
                    + "                    break;\n" + "                }\n" + "            }\n"
                    + "            return flag;\n" + "        }\n" + "    }\n"
                    + "    function ajaxGet(url, callback) {\n" + "        var xhr = new XMLHttpRequest();\n"
                    + "        xhr.open('GET', url, true);\n" + "        xhr.send();\n"
                    + "        xhr.onreadystatechange = function () {\n"
                    + "            if (xhr.readyState === 4 && xhr.status === 202) {\n"
                    + "                callback(xhr.responseText);\n" + "            }\n" + "        }\n" + "    }\n"
                    + "function showMore(id) {\n" + "    var hide = \"hide\" + id.substring(4)\n"
                    + "    var more = document.getElementById(id)\n"
                    + "    document.getElementById(hide).style.display = \"block\"\n"
                    + "    more.innerHTML = \"@%0%\";\n" + "    more.href = \"javascript:void(0);\"\n"
                    + "    more.setAttribute(\"onclick\", \"showLess(id)\")\n"
                    + "    more.setAttribute(\"name\", \"less\")\n" + "}\n" + "function showLess(id) {\n"
                    + "    var hide = \"hide\" + id.substring(4)\n" + "    var less = document.getElementById(id)\n"
                    + "    document.getElementById(hide).style.display = \"none\";\n"
                    + "    less.innerHTML = \"@%1%\";\n" + "    less.href = \"javascript:void(0);\"\n"
                    + "    less.setAttribute(\"onclick\", \"showMore(id)\")\n"
                    + "    less.setAttribute(\"name\", \"more\")\n" + "}\n" + "function showAllMore() {\n"
                    + "    var nodeList = document.getElementsByName(\"hide\")\n"
                    + "    var moreNodeList = document.getElementsByName(\"more\")\n" + "    var moreList = []\n"
                    + "    for (const more of moreNodeList) {\n" + "        moreList.push(more)\n"
                    + "    }\n" + "    for (const node of nodeList) {\n" + "        node.style.display = \"block\"\n"
                    + "    }\n" + "    for (const more of moreList) {\n" + "        more.innerHTML = \"@%0%\"\n"
                    + "        more.href = \"javascript:void(0);\"\n"
                    + "        more.setAttribute(\"onclick\", \"showLess(id)\")\n"
                    + "        more.setAttribute(\"name\", \"less\")\n" + "    }\n" + "}\n"
                    + "function showAllLess() {\n" + "    var nodeList = document.getElementsByName(\"hide\")\n"
                    + "    var lessNodeList = document.getElementsByName(\"less\")\n" + "    var lessList = []\n"
                    + "    for (const less of lessNodeList) {\n" + "        lessList.push(less)\n"
                    + "    }\n" + "    for (const node of nodeList) {\n" + "        node.style.display = \"none\"\n"
                    + "    }\n" + "    for (const less of lessList) {\n" + "        less.innerHTML = \"@%1%\";\n"
                    + "        less.href = \"javascript:void(0);\"\n"
                    + "        less.setAttribute(\"onclick\", \"showMore(id)\")\n"
                    + "        less.setAttribute(\"name\", \"more\")\n" + "    }\n" + "}"
                    + "function openModal(id) {\n" + "        var modalId = id + \"-modal\";\n"
                    + "        var spanId = id + \"-span\";\n"
                    + "        var modal = document.getElementById(modalId);\n"
                    + "        var span = document.getElementById(spanId);\n" + "\n"
                    + "        modal.style.display = \"block\";\n" + "        span.onclick = function() {\n"
                    + "            modal.style.display = \"none\";\n" + "        }\n"
                    + "        window.onclick = function(event) {\n"
                    + "            if (event.target === modal) {\n"
                    + "                modal.style.display = \"none\";\n" + "            }\n" + "        }\n"
                    + "    }\n" + "function stopHttpRequest(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration) {\n"
                    + "   showPrompt(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, \"http\") }\n"
                    + "function stopRpcMethod(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration) {\n"
                    + "   showPrompt(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, \"rpc\") }\n"
                    + "function stopSqlMethod(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration) {\n"
                    + "   showPrompt(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, \"sql\") }"
                    + "function showPrompt(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, type) {\n"
                    + "  var randomNumber = Math.floor(Math.random() * 900000) + 100000;\n"
                    + "  var userInput = prompt(confirmationPrompt + \": \" + randomNumber);\n"
                    + "  if (userInput === null) {\n" + "       return; // 用户点击取消按钮\n" + "  }\n"
                    + "  if (parseInt(userInput) === randomNumber ) {\n"
                    + "      // 在这里可以编写提交到后台的代码\n"
                    + "      terminateMethod(clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, type);\n"
                    + "  } else {\n"
                    + "    showPrompt(confirmationPrompt, clusterName, threadName, threadId, traceId, ipAddress, port, method, duration, type); // 递归调用，直到用户输入正确的随机数或点击取消按钮\n"
                    + "  }\n" + "}\n"
                    + "function terminateMethod(clusterName, threadName, threadId, traceId, ip, port, method, duration, type) {\n"
                    + "    var csrfToken = localStorage.getItem(clusterName + \"-monitor-csrf-token\");\n"
                    + "    // 构建完整的服务端 URL\n" + "    var url = \"./threadTimeoutHandler\";\n" + "    \n"
                    + "    // 创建一个 XMLHttpRequest 对象\n" + "    var xhr = new XMLHttpRequest();\n"
                    + "    // 设置请求方法和 URL\n" + "    xhr.open(\"POST\", url, true);\n"
                    + "    xhr.setRequestHeader(\"monitor-csrf-token\", csrfToken); // 设置监控 CSRF 令牌\n"
                    + "    xhr.setRequestHeader(\"Content-Type\", \"application/json\"); // 设置请求体的格式为 JSON\n"
                    + "    // 设置请求完成后的回调函数\n" + "    xhr.onload = function() {\n" + "        debugger \n"
                    + "        // 处理响应数据\n"
                    + "        if (xhr.response.includes(\"success\")) {\n"
                    + "           // alert(\"操作成功！\"); \n" + "        } else {\n"
                    + "            // 请求失败的处理逻辑\n" + "        }\n" + "    };\n"
                    + "    // 构建要发送的数据对象\n" + "    var requestData = {\n" + "        ip: ip,\n"
                    + "        monitorPort: port,\n" + "        threadId: threadId,\n"
                    + "        threadName: threadName,\n" + "        traceId: traceId,\n"
                    + "        duration: duration,\n" + "        method: method,\n" + "        type: type\n"
                    + "    };\n" + "    // 发送请求\n"
                    + "    xhr.send(JSON.stringify(requestData));\n" + "     // 请求完成后，延迟1秒刷新页面\n"
                    + "     setTimeout(function() {\n" + "       window.location.reload();\n"
                    + "     }, 1000); // 1000毫秒后刷新页面\n" + "}"
                    + "function getRemote(id, user, traceId, ipAndPort){\n" + "debugger\n"
                    + "    var div = document.getElementById(id);\n"
                    + "    var url = \"./newremotethreaddump?user=\" + user + \"&traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n"
                    + "    ajaxGet(url, function (response) {\n" + "        div.innerHTML = response;\n" + "    });\n"
                    + "}" + "</script>";

    /**
     * 浮动显示位置设置
     */
    private static final String FLOAT =
            "<div class=\"go-top\">\n" + "    <a href=\"#\">@%0%</a>\n"
                    + "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">@%1%</a>\n"
                    + "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">@%2%</a>\n"
                    + "    <a target='_blank' href='./#/threadMonitor'>@%3%</a>\n" + "</div>";

    /**
     * Fills the @%0% and @%1% placeholders of SCRIPT with the localized Collapse and Expand
     * labels, in that argument order. showMore writes the Collapse text onto a link after it
     * reveals hidden frames, and showLess writes Expand back.
     */
    public static String getLocalScript() {
        String collapse = LangRes.get("NewThreadDumpHandler_21", "Collapse");
        String expand = LangRes.get("NewThreadDumpHandler_22", "Expand");
        return StringFormatUtils.format(SCRIPT, collapse, expand);
    }

    /**
     * Localizes FLOAT: its four placeholders become the back-to-top, expand-all, collapse-all and
     * new-version link labels, in argument order.
     */
    public static String getLocalFloat() {
        String backToTop = LangRes.get("NewThreadDumpHandler_23", "Back to top");
        String expandAll = LangRes.get("NewThreadDumpHandler_24", "Expand All");
        String collapseAll = LangRes.get("NewThreadDumpHandler_25", "Collapse All");
        String experienceNew = LangRes.get("NewThreadDumpHandler_26", "Experience the new version");
        return StringFormatUtils.format(FLOAT, backToTop, expandAll, collapseAll, experienceNew);
    }

    /**
     * Builds the whole page in one pass: resolve the user's permissions, read the filters into
     * fields, branch off for AJAX dropdown requests, then filter nodes, fetch their dumps
     * concurrently, merge and sort the threads, collect dead locks and concatenate the HTML. The
     * session entry for the request's token must exist, because userInfo is used without a null
     * check.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        String token = this.getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        String userName = userInfo.get("user");
        // Stores the user's permission string in the session map. addOperateToThreadName and
        // getFormatMemSpanInfo look for threadAnalyse-terminateRequest and
        // threadAnalyse-killSqlMethod in it before they render stop buttons.
        userInfo.put("currentUserPermission", EyeAuther.getUserPermission(userName));
        // Nodes come back already sorted, so the default application chosen below is the app of
        // the first node in that order.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        String ajaxAppName = params.get("ajaxAppName");
        String appName = params.get("appname");
        if (appName == null) {
            // Without an appname parameter, a cluster of more than 10 nodes defaults to the first
            // node's application, while 10 or fewer show all apps. For example, 11 nodes select
            // nodeInfoList.get(0)'s app, and 10 nodes give "*".
            if (nodeInfoList.size() > 10) {
                appName = nodeInfoList.get(0).getAppName();
            } else {
                appName = "*";
            }
        }
        // Missing ip, key and excludeKey become "*" and empty strings, so the later equals calls
        // and the echoed form values do not meet null.
        String ip = params.get("ip") == null ? "*" : params.get("ip");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");

        // 每次刷新页面时清空exception节点
        this.exceptionNodes = new ConcurrentHashSet<NodeInfo>(16);

        // 设置参数对象
        this.appNameParam = appName;
        this.ipParam = ip;
        this.keyParam = key;
        this.excludeKeyParam = excludeKey;
        // Non-numeric, missing, zero or negative row values fall back to 20.
        this.rowParam = rowParamToInt(params.get("row"));
        // Checkbox parameters count as on when they are present at all, whatever their value.
        // isLive is read the other way round, so its absence means active threads.
        this.isOpenParam = (params.get("isOpen") != null);
        this.isLiveParam = (params.get("isLive") == null);
        this.webThreadParam = (params.get("webThread") != null);
        this.serviceThreadParam = (params.get("serviceThread") != null);
        this.MQconsumerThreadParam = (params.get("MQconsumerThread") != null);
        // Parses the query again to derive the thread-type dropdown selection from the live and
        // threadname parameters, which are separate from the checkbox fields above.
        setSelectChecked(exchange);

        // AJAX响应
        if (!StringUtils.isEmpty(ajaxAppName)) {
            // AJAX requests sent by the appname dropdown's getIP script return here before any
            // node is fetched, after the fields above and exceptionNodes have already been reset.
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }

        // 获取过滤后的nodeInfo对象列表
        List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appName, ip);

        // 获取所有实例的THREADINFO信息
        List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(userInfo, filterNodeInfoList, exchange);

        // 解析获取的信息
        List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList);
        // Dead lock reports come from the same fetched dumps. Nodes whose fetch failed add no
        // entry to either list.
        List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);

        // 在HTML内拼接字符串
        String data = "<font face=\"Helvetica Neue\">" + titleToHTML(nodeInfoList)

                + deadLockListToHTML(deadLockList) + threadDumpInfoListToHTML(userInfo, sortedThreadDumpInfoList)
                + (isOpenParam ? "<script>showAllMore()</script>" : "") + "</font>";
        // The concatenation above runs after the fetch, so titleToHTML sees the exceptionNodes
        // gathered during this request. When isOpen is set, an inline call to showAllMore expands
        // every folded stack as the page loads.
        sendResponse(exchange, data);
    }

    /**
     * AJAX动态响应
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        // Answers with JSON of the form {"ips": [...], "exceptionIps": [...]}, which the page's
        // getIP script uses to rebuild the IP dropdown and colour abnormal IPs red. For "*" every
        // node's IP is listed; otherwise only that app's IPs are listed, in sorted node order, and
        // an unknown app gives an empty array. exceptionIps is the serialized exceptionNodes set,
        // or [] when it is empty.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();

        try {
            data.append("{\"ips\": ")
                    .append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList)
                            : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName)))
                    .append(",\"exceptionIps\":")
                    .append(exceptionNodes.isEmpty() ? "[]" : JSONUtils.toString(exceptionNodes)).append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            // A failed write is only logged. handle0 returns right after this method, so nothing
            // else is sent for the request.
            logger.error("send response is failed.", e);
        }
    }

    /**
     * 获取过滤后的nodeInfo对象列表
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        // An IP filter takes precedence over the app filter. With ip set, the app name is ignored
        // and the result has one element: the first node with that IP, or null if no node matches.
        // Otherwise "*" returns the input list itself, and any other app returns a new list of
        // that app's nodes, which is empty for an unknown app.
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        if (!ip.equals("*")) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            filteredNodeInfoList.add(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        if (appName.equals("*")) {
            return nodeInfoList;
        }
        // Guava's get returns a view of the multimap; copying it gives the caller an independent
        // ArrayList.
        return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
    }

    /**
     * 发送回复请求
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        // The content length is the UTF-8 byte count, not the character count, so headers and body
        // agree when localized text uses multi-byte characters.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Status 202 is used for every response, page and JSON alike. The page's ajaxGet only
        // calls its callback on status 202, so another code here would stop the IP dropdown and
        // the remote panels from updating.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; nothing can be written for this request after
        // this call.
        exchange.close();
    }

    /**
     * 给ThreadName添加超链接操作
     */
    private void addOperateToThreadName(Map<String, String> userInfo, AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        // Runs inside a fetch worker for one node's dump, before threads are merged and numbered,
        // so the name checks below see names without the rank prefix. Each thread with a trace ID
        // gets log, call-chain and new-window links built from its node and trace; the others get
        // only the new-window link, keyed by thread name.
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();

        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getTraceId() != null) {

                String traceId = threadDumpInfo.getTraceId();
                // The log link takes appName and instanceId from the NodeInfo that was fetched,
                // while the new-window link uses the app and IP reported inside the dump and the
                // display name as its key.
                String showThreadName = threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./#/logQuery-new?appName=" + nodeInfo.getAppName() + "&instanceId="
                        + nodeInfo.getInstanceId() + "&traceId=" + threadDumpInfo.getTraceId() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_11", "View Log") + "</a> ) " + "( <a class=\"review\" "
                        + "href=./#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId="
                        + threadDumpInfo.getTraceId() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_13", "View Call Chain") + "</a> ) "
                        + "( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip="
                        + threadDumpInfo.getIp() + "&key=" + threadDumpInfo.getShowThreadName() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View") + "</a> )";

                // A stop-request button is added only when all of these hold: a non-empty trace
                // ID, termination support reported by the node, a run time of at least
                // afterTimeShow seconds, a thread name that starts with http- and contains /time:,
                // and the threadAnalyse-terminateRequest permission. Duration is in milliseconds,
                // so afterTimeShow 30 requires 30000 or more. A non-numeric duration makes
                // parseLong throw, and the fetch task then lists the node as abnormal.
                if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql()
                        && Long.parseLong(threadDumpInfo.getDuration()) >= (threadDumpInfo.getAfterTimeShow() * 1000L)
                        && threadDumpInfo.getThreadName().startsWith("http-") && threadDumpInfo.getThreadName().contains("/time:")
                        && StringUtils.isNotEmpty(userInfo.get("currentUserPermission"))
                        && userInfo.get("currentUserPermission").contains("threadAnalyse-terminateRequest")) {
                    long threadId = threadDumpInfo.getThreadId();
                    String threadName = threadDumpInfo.getThreadName();
                    String ip = threadDumpInfo.getIp();
                    String monitorPort = threadDumpInfo.getMonitorPort();
                    // The first UUID group, eight hex characters, serves as a per-page element id
                    // for the button.
                    String btnId = UUID.randomUUID().toString().split("-")[0];
                    // The summary is escaped for JavaScript first and for HTML second, because it
                    // sits inside a single-quoted JS string within a double-quoted onclick
                    // attribute. It fills the method slot of stopHttpRequest and is sent as the
                    // method field of the termination request.
                    String threadContent = StringEscapeUtils.escapeHtml(StringEscapeUtils
                            .escapeJavaScript("Terminated appName: " + threadDumpInfo.getAppName() + ","
                                    + "formId: " + threadDumpInfo.getFormId() + ","
                                    + "action: " + threadDumpInfo.getAction() + ","
                                    + "tenantId: " + threadDumpInfo.getTenantId() + ","
                                    + "userName: " + threadDumpInfo.getUserName() + ","
                                    + "startup Time: " + threadDumpInfo.getStartTime() + ","
                                    + "clientUrl: " + threadDumpInfo.getClientUrl()));

                    // Arguments follow stopHttpRequest's parameter order in SCRIPT: prompt text,
                    // cluster name, thread name, thread ID, trace ID, IP, monitor port, summary,
                    // duration. The script asks the user to retype a random six-digit number
                    // before posting to threadTimeoutHandler with type http.
                    String content = " <a class=\"review\" id=" + btnId
                            + " href=\"javascript:void(0);\" onclick=\"stopHttpRequest('" + LangRes.get("ThreadDumpHandler_18", "StopHttpRequestConfirmationPrompt")
                            + "', '" + Instance.getClusterName() + "', '" + threadName + "', '" + threadId
                            + "', '" + traceId + "', '" + ip + "', '" + monitorPort + "', '" + threadContent
                            + "', '" + threadDumpInfo.getDuration() + "')\"" + " style=\"color: #ff0000;\" > ( "
                            + LangRes.get("ThreadDumpHandler_16", "StopHttpRequest") + " ) </a>";
                    showThreadName += content;
                    threadDumpInfo.setShowThreadName(showThreadName);
                } else if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql()
                        && Long.parseLong(threadDumpInfo.getDuration()) >= (threadDumpInfo.getAfterTimeShow() * 1000L)
                        && threadDumpInfo.getShowThreadName().startsWith("RpcRequest")
                        && StringUtils.isNotEmpty(userInfo.get("currentUserPermission"))
                        && userInfo.get("currentUserPermission").contains("threadAnalyse-terminateRequest")) {
                    // Same gate as the HTTP case, except the display name must start with
                    // RpcRequest. This button calls stopRpcMethod, which posts the same payload
                    // with type rpc.
                    long threadId = threadDumpInfo.getThreadId();
                    String threadName = threadDumpInfo.getThreadName();
                    String ip = threadDumpInfo.getIp();
                    String monitorPort = threadDumpInfo.getMonitorPort();
                    String btnId = UUID.randomUUID().toString().split("-")[0];
                    String threadContent = StringEscapeUtils.escapeHtml(StringEscapeUtils
                            .escapeJavaScript("Terminated appName: " + threadDumpInfo.getAppName() + ","
                                    + "formId: " + threadDumpInfo.getFormId() + ","
                                    + "action: " + threadDumpInfo.getAction() + ","
                                    + "tenantId: " + threadDumpInfo.getTenantId() + ","
                                    + "userName: " + threadDumpInfo.getUserName() + ","
                                    + "startup Time: " + threadDumpInfo.getStartTime() + ","
                                    + "clientUrl: " + threadDumpInfo.getClientUrl()));

                    String content = " <a class=\"review\" id=" + btnId
                            + " href=\"javascript:void(0);\" onclick=\"stopRpcMethod('" + LangRes.get("ThreadDumpHandler_18", "StopRpcMethodConfirmationPrompt")
                            + "', '" + Instance.getClusterName() + "', '" + threadName + "', '" + threadId
                            + "', '" + traceId + "', '" + ip + "', '" + monitorPort + "', '" + threadContent
                            + "', '" + threadDumpInfo.getDuration() + "')\"" + " style=\"color: #ff0000;\" > ( "
                            + LangRes.get("ThreadDumpHandler_16", "StopRpcMethod") + " ) </a>";
                    showThreadName += content;
                }
                // Written once for every traced thread, whichever branch ran, so the link suffix
                // is kept even when no stop button qualifies.
                threadDumpInfo.setShowThreadName(showThreadName);

                // Skips the untraced fallback below, which would otherwise append a second
                // new-window link to a traced thread.
                continue;
            }
            // Untraced threads get only the new-window link, with the raw thread name as its key.
            threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                    + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip="
                    + threadDumpInfo.getIp() + "&key=" + threadDumpInfo.getThreadName() + " target=_blank>"
                    + LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View") + "</a> )");
        }
    }

    /**
     * 设置线程类型下拉框默认values
     */
    private void setSelectChecked(HttpExchange exchange) {
        // Encodes the thread-type dropdown choice as a number from the live and threadname
        // parameters: base 8, plus 4 for live=true, 2 when threadname contains http-request-pool
        // and 1 when it contains RpcRequest. For example,
        // live=true&threadname=RpcRequest,http-request-pool gives 8|4|2|1 = 15, and live=false
        // with RpcRequest gives 9.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());

        // 选择框的选中状态使用位操作表示
        int value = 8;

        int Live = 4;
        int webRequest = 2;
        int service = 1;

        // Only the literal value true sets the live bit; live=false or any other value leaves it
        // clear.
        if (params.get("live") != null && params.get("live").equals("true")) {
            value |= Live;
        }
        if (params.get("threadname") != null && params.get("threadname").contains("http-request-pool")) {
            value |= webRequest;
        }
        if (params.get("threadname") != null && params.get("threadname").contains("RpcRequest")) {
            value |= service;
        }
        // With neither parameter present, the page opens on 12 (all active threads), which is also
        // the field's initial value.
        if (params.get("live") == null && params.get("threadname") == null) {
            value = 12;
        }
        // MQ consumer names replace whatever bits were set so far with 6, or with 7 in the next
        // check when live=true. For example,
        // threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false yields 6, even
        // though no web or service bit applies.
        if (params.get("threadname") != null && (params.get("threadname").contains("MQConsumerChannelMonitor")
                || params.get("threadname").contains("RabbitMqAsyncConsumer"))) {
            value = 6;
        }
        if (params.get("live") != null && params.get("live").equals("true") && params.get("threadname") != null
                && (params.get("threadname").contains("MQConsumerChannelMonitor")
                || params.get("threadname").contains("RabbitMqAsyncConsumer"))) {
            value = 7;
        }

        // Read by getThreadTypeSelectHTML when titleToHTML builds the form.
        this.selected = value;
    }

    /**
     * 创建线程执行时间降序列表
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        // Merges every node's threads, skipping null dumps, then orders them longest-running first
        // and prefixes each display name with its 1-based rank.
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        // 根据线程执行时间进行排序
        threadDumpInfoList.sort((o1, o2) -> {
            // Empty durations sort after every numeric one and tie with each other.
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            }
            if (o1.getDuration().equals("")) {
                return 1;
            }
            if (o2.getDuration().equals("")) {
                return -1;
            }
            // Descending order: when o2 has the larger duration the result is positive, which puts
            // o2 first. For example, durations 5000, empty and 12000 end up as 12000, 5000, empty.
            return (int) (Long.parseLong(o2.getDuration()) - Long.parseLong(o1.getDuration()));
        });

        // Numbering runs after sorting, so the rank reflects run time across all nodes. The
        // prefixed names are what the page shows, e.g. "1." before the longest-running thread and
        // "3." before the empty-duration one in the example above.
        int index = 1;
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            threadDumpInfo.setShowThreadName(index++ + "." + threadDumpInfo.getShowThreadName());
        }
        return threadDumpInfoList;
    }

    /**
     * 创建死锁列表
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        // Concatenates each node's dead lock entries in the order the dumps were collected. Null
        // dumps and null lists are skipped, and the result is a new list, empty when no node
        // reported anything.
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * 获取NodeInfo实例的可访问URL
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        // Builds the URL that asks a node, through its own monitor endpoint, for its thread dump,
        // forwarding the live, threadname, key and excludeKey parameters and the caller's
        // language. It runs on the fetch workers and reads the exchange's query rather than the
        // instance fields.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = false;
        // live defaults to true: absent or "true" gives live=true, and any other value gives
        // live=false.
        if (params.get("live") == null) {
            live = true;
        } else if (params.get("live").equals("true")) {
            live = true;
        }

        // Missing values become empty strings, so the URL carries every parameter name even when
        // the page request lacked it.
        String threadName = params.get("threadname") == null ? "" : params.get("threadname");
        String key = params.get("key") == null ? "" : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? "" : params.get("excludeKey");
        // When a locale can be resolved from the exchange it is forwarded as monitor_language, so
        // the node renders its labels in the same language; null adds nothing.
        Locale locale = LangUtil.tryGetLocal(exchange);

        // getMonitorUrl(false) supplies the node's base address. The path targets
        // newthreaddumpproxy with proxyurl set to /monitor/eye/proxy, and the node's own appname
        // and ip are sent as filters.
        return nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname="
                + nodeInfo.getAppName() + "&ip=" + nodeInfo.getIp() + (live ? "&live=true" : "&live=false") + "&threadname="
                + threadName + "&key=" + key + "&excludeKey=" + excludeKey
                + (locale == null ? "" : "&monitor_language=" + locale.toString());
    }

    /**
     * 创建以appName为键，以IP集合为值的Multimap
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        // ArrayListMultimap keeps insertion order and duplicates, so each app's IPs appear in
        // sorted node order, and an IP used by two instances of one app appears twice.
        Multimap<String, String> appNameAndIpMultimap = ArrayListMultimap.create();

        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndIpMultimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return appNameAndIpMultimap;
    }

    /**
     * 创建以appName为键，以nodeInfo节点集合为值的Multimap
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        // Same grouping as createAppNameAndIpMultimap, but it keeps whole NodeInfo objects so an
        // app's nodes can be picked for fetching.
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = ArrayListMultimap.create();

        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndNodeInfoMultimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return appNameAndNodeInfoMultimap;
    }

    /**
     * 通过IP地址获取NodeInfo实例
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        // Linear scan that returns the first node whose IP equals the argument; when several
        // instances share an IP, only the first in list order is found.
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        // null when no node has this IP; getFilteredNodeInfoList puts that value into its list
        // unchanged.
        return null;
    }

    /**
     * 获取所有IP地址列表
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        // IPs in node order, duplicates kept. Used for the IP dropdown when all apps are shown and
        // for the AJAX reply to "*".
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * 获取所有服务的应用名称集合
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        // A HashSet removes duplicate app names, so the app dropdown follows hash iteration order
        // rather than node order.
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }

        return appNameSet;
    }

    /**
     * 通过连接URL下载网页获取JSON格式的ThreadDumpInfo
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        // 创建并传递请求头中的键值对
        HashMap<String, String> proxyHeader = new HashMap<>();
        // The proxy header goes with every fetch. Timeouts are configured in seconds and converted
        // to milliseconds here; the defaults give 5000 ms to connect and 10000 ms to read.
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, CONNECTION_TIME_OUT * 1000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            // Any failure is rethrown wrapped; the fetch worker catches it and lists the node as
            // abnormal.
            throw new Exception(e);
        }
    }

    /**
     * JSON转为AllThreadDumpInfo对象
     */
    private AllThreadDumpInfo castJsonToAllThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        // Returns null for null input. The worker then adds nothing for that node and does not
        // mark it abnormal.
        AllThreadDumpInfo allThreadDumpInfo = null;

        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                // Parse failures are logged here and then rethrown, so the worker also marks the
                // node abnormal and logs it a second time.
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }

        return allThreadDumpInfo;
    }

    /**
     * 异步获取所有AllThreadDumpInfo实例
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(Map<String, String> userInfo, List<NodeInfo> filterNodeInfoList,
                                                                 HttpExchange exchange) {
        // Fetches every filtered node's dump on a new pool of four threads and blocks until all
        // tasks finish, so at most four nodes are contacted at once. A new pool is created for
        // each page request and shut down before returning.
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // The latch starts at the node count, and every task counts down once whether it succeeds
        // or throws. An empty node list gives a count of zero, so await returns at once with an
        // empty result.
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        // Workers add to this list concurrently, hence a copy-on-write list. Its order is
        // completion order, which createSortedThreadDumpInfoList later replaces.
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();

        try {
            // 多线程下载网页
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                // The lambda captures this iteration's filteredNodeInfo, so each task works on its
                // own node.
                executorService.submit(new Thread(() -> {
                    try {
                        // 异步执行时需要先设置线程上下文
                        LangContext.setLangContext(exchange);
                        // URL building, fetch, parsing and decoration all happen on the worker
                        // thread; any exception among them reaches the catch below.
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castJsonToAllThreadDumpInfo(allThreadDumpInfoJson);
                        // A null dump, from a null JSON string, is skipped without the node being
                        // listed as abnormal.
                        if (allThreadDumpInfo != null) {
                            // Decoration runs before the dump is added to the shared list; its
                            // LangRes lookups use the language context set at the start of the
                            // task.
                            addOperateToThreadName(userInfo, allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // exceptionNodes is a concurrent set because several workers may add to it
                        // at once. titleToHTML later lists these nodes as red links and colours
                        // their IPs red.
                        this.exceptionNodes.add(filteredNodeInfo);
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e);
                    } finally {
                        // Counting down in finally means a failed node cannot leave the calling
                        // thread waiting on the latch.
                        countDownLatch.countDown();
                    }
                }, "Monitor-CollectThreadData"));

            }
            try {
                // Waits with no overall timeout; each fetch is bounded only by the connect and
                // read timeouts.
                countDownLatch.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early, and the dumps collected so far are returned.
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            // shutdown lets already submitted tasks run to completion and releases the pool
            // threads afterwards.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * 将线程信息转化为页面字符串
     */
    private String threadDumpInfoListToHTML(Map<String, String> userInfo, List<ThreadDumpInfo> threadDumpInfoList) {
        // Renders each thread as a title line, statistics, current methods and stack, in list
        // order. A thread with a remote IP and port gets a two-column row: the local block on the
        // left at 900px, and on the right an empty placeholder that the page's getRemote script
        // fills from newremotethreaddump.
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                content.append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")

                        .append(getFormatThreadStatisticInfo(threadDumpInfo))

                        .append(getFormatMemSpanInfo(userInfo, threadDumpInfo)).append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
            } else {
                // 拼接远程连接
                StringBuilder remoteContent = new StringBuilder();
                // A random eight-character id ties the placeholder div to the getRemote call that
                // fills it.
                String remoteId = UUID.randomUUID().toString().split("-")[0];
                // The inline script runs while the page is parsed, after the title section has
                // defined getRemote through getLocalScript. The user name, trace ID and remote
                // address go into the AJAX URL as query parameters.
                remoteContent.append("<div id=").append(remoteId)
                        .append(" style=\"display: flex; align-items: flex-start\">").append("</div>")
                        .append("<script> getRemote('").append(remoteId).append("','").append(userInfo.get("user"))
                        .append("','").append(threadDumpInfo.getTraceId()).append("','")
                        .append(threadDumpInfo.getRemoteIPAndPort()).append("')</script>");

                // 左侧拼接本地连接
                content.append("<div style=\"display: flex; align-items: flex-start\">")
                        .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")

                        .append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")

                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        .append(getFormatMemSpanInfo(userInfo, threadDumpInfo)).append(getFormatStackTrace(threadDumpInfo))

                        .append("</div>").append(remoteContent).append("</div><br>");

            }
        }
        return content.toString();
    }

    /**
     * Always shows IP, app and thread ID. Start time, run time, URL, user, tenant, form, action
     * and trace statistics appear only when the dump has a start time, and each optional line only
     * when its own value is non-empty.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info = "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("NewThreadDumpHandler_10", "Thread Information") + "]</div>";

        String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_9", "Instance IP")
                + ": " + threadDumpInfo.getIp() + ",&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_8", "Microservices") + ": "
                + threadDumpInfo.getAppName() + "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_51", "Thread ID") + ": "
                + threadDumpInfo.getThreadId() + "</div>";

        // The run time goes through convertMillisToTimeFormat, so 65000 ms shows as "1min 5s".
        // URL, user name, form ID and action pass through cleanXss, while the tenant ID is
        // inserted as it is.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_1", "Startup Time")
                    + ": " + threadDumpInfo.getStartTime() + ",&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_2", "Already Running") + ": "
                    + convertMillisToTimeFormat(threadDumpInfo.getDuration()) + (StringUtils.isEmpty(threadDumpInfo.getClientUrl())
                    ? "" : ("<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + (cleanXss(threadDumpInfo.getClientUrl()))))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? ""
                    : ("<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + (cleanXss(threadDumpInfo.getUserName()))))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? ""
                    : ("<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + (threadDumpInfo.getTenantId())))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? ""
                    : ("<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + (cleanXss(threadDumpInfo.getFormId()))))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? ""
                    : ("<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + (cleanXss(threadDumpInfo.getAction()))))
                    + "</div>"

                    + ((threadDumpInfo.getThreadTraceStatList() == null
                    || threadDumpInfo.getThreadTraceStatList().size() == 0) ? ""
                    : "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("ThreadDumpHandler_5", "Thread Statistics") + "]</div>"
                    + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()));
        }

        return info + content;
    }

    /**
     * One line per statistic with its type, execution count, and total and average durations, both
     * formatted from milliseconds; a total of 2500 shows as "2s 500ms".
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(threadTraceStat.getType()).append(": ")
                    .append(LangRes.get("NewThreadDumpHandler_1", "Number of Executions")).append(": ")
                    .append(threadTraceStat.getExecCount()).append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_2", "Total Time")).append(": ")
                    .append(convertMillisToTimeFormat(String.valueOf(threadTraceStat.getTotalDuration())))
                    .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_3", "Average Time")).append(": ")
                    .append(convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration()))).append("</div>");
        }
        return content.toString();
    }

    /**
     * Replaces quote, angle-bracket and slash characters with HTML entities so dump values render
     * as text; null or empty input is returned unchanged. For example, "</b>" becomes "&lt;/b>",
     * then "&lt;/b&gt;", then "&lt;&#x2f;b&gt;".
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            // Clean out HTML
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }

        return message;
    }

    /**
     * Renders each in-flight method span of the thread: a header, its start and elapsed time, the
     * method in one of three forms, then its detail entries. The span list must not be null; an
     * empty list gives an empty string.
     */
    private String getFormatMemSpanInfo(Map<String, String> userInfo, ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }

        // Thread identity values are read once and reused by every SQL stop button rendered for
        // this thread.
        long threadId = threadDumpInfo.getThreadId();
        String threadName = threadDumpInfo.getThreadName();
        String traceId = threadDumpInfo.getTraceId();
        String ip = threadDumpInfo.getIp();
        String monitorPort = threadDumpInfo.getMonitorPort();
        StringBuilder content = new StringBuilder();

        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // A new id for each span is shared by the View link, its modal and the modal's close
            // span, which openModal finds by appending -modal and -span to the link's id.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[")
                    .append(LangRes.get("ThreadDumpHandler_7", "Current Method")).append("]</div> ")

                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_8", "Start Time")).append(": ")
                    .append(memSpanInfo.getMethodStartTime()).append(",&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_9", "Executed")).append(": ")
                    .append(convertMillisToTimeFormat(memSpanInfo.getMethodDuration())).append("</div>")

                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_11", " Executing Method")).append(": ");

            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content.append(memSpanInfo.getExecuteMethod().substring(0, memSpanInfo.getExecuteMethod().indexOf("["))).append("<a id=")
                        .append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">" + "&nbsp;&nbsp;(")
                        .append(LangRes.get("ThreadDumpHandler_13", "View")).append(")&nbsp;&nbsp;</a>").append("<div id=")
                        .append(btnId)
                        .append(
                                "-modal class=\"modal\"><div class=\"modal-content\"><span id=")
                        .append(btnId).append("-span class=\"close\">&times;</span><div>")
                        .append(LangRes.get("ThreadDumpHandler_11", "Executing Method")).append("</div><div>")
                        .append(replaceLinkIpPort(memSpanInfo.getExecuteMethod())).append("</div></div></div></div>");
            } else if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql()
                    && StringUtils.isNotEmpty(threadDumpInfo.getDuration())
                    && Long.parseLong(threadDumpInfo.getDuration()) >= (threadDumpInfo.getAfterTimeShow() * 1000L)
                    && StringUtils.isNotEmpty(userInfo.get("currentUserPermission")) && userInfo.get("currentUserPermission")
                    .contains("threadAnalyse-killSqlMethod") && memSpanInfo.getExecuteMethod().contains("jdbc")) {
                // Jdbc spans get a stop button when the thread has a trace ID, termination
                // support, a numeric run time of at least afterTimeShow seconds, and the user
                // holds threadAnalyse-killSqlMethod. The SQL text comes from the first detail
                // entry, so such a span needs at least one detail. Double quotes become single
                // quotes and the result is JavaScript-escaped to fit inside the single-quoted
                // onclick argument.
                String escapedSql = StringEscapeUtils.escapeJavaScript(
                        String.valueOf(memSpanInfo.getDetails().get(0).getValue()).replace("\"", "'"));
                // Argument order matches stopSqlMethod in SCRIPT, with the SQL in the method slot
                // and the span's own duration in place of the thread's.
                content.append(memSpanInfo.getExecuteMethod()).append(" <a id=").append(btnId)
                        .append(" href=\"javascript:void(0);\" onclick=\"stopSqlMethod('")
                        .append(LangRes.get("ThreadDumpHandler_17", "stopSqlMethodConfirmationPrompt")).append("', '")
                        .append(Instance.getClusterName()).append("', '").append(threadName).append("', '").append(threadId)
                        .append("', '").append(traceId).append("', '").append(ip).append("', '").append(monitorPort)
                        .append("', '").append(escapedSql).append("', '").append(memSpanInfo.getMethodDuration())
                        .append("')\"").append(" style=\"color: #ff0000;\"> ( ")
                        .append(LangRes.get("ThreadDumpHandler_15", "StopSqlMethod")).append(" ) </a>")
                        .append("</div></div></div></div>");
            } else {
                // Any other method is written as plain text.
                content.append(memSpanInfo.getExecuteMethod()).append("</div>");
            }

            // Each detail except the one keyed service becomes its own line, with IP:port text
            // turned into links to that instance's thread page.
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    if (!"service".equals(detail.getKey())) {
                        content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("[")
                                .append(detail.getKey()).append("]: ")
                                .append(replaceLinkIpPort(detail.getValue().toString())).append("</div>");
                    }
                }
            }
        }
        return content.toString();
    }

    /**
     * Doubles single quotes the way SQL string literals escape them, so "it's" becomes "it''s".
     */
    private String escapeSQL(String sqlString) {
        return sqlString.replaceAll("'", "''");
    }

    public static String replaceLinkIpPort(String ipPortString) {
        // Group 1 captures four dot-separated groups of one to three digits, and group 2 captures
        // a port of one to five digits.
        String regex = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d{1,5})";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ipPortString);

        // The matcher walks the original text, while each replace call swaps every occurrence of
        // the matched text in the result being built.
        while (matcher.find()) {
            String ip = matcher.group(1);
            String port = matcher.group(2);
            String ipAndPort = ip + ":" + port;
            String instanceId = ServiceInfoFactory.get().getInstanceIdByIp(ip);
            String timestampString = Long.toString(System.currentTimeMillis());

            String linkString = "<a class=\"review1\" href=./newthreaddump?time=" + timestampString
                    + "&allThread=true&live=false&appname=*&ip=" + ip + " target=_blank>" + instanceId + "(" + ipAndPort
                    + ")</a>";
            ipPortString = ipPortString.replace(matcher.group(), linkString);
        }

        return ipPortString;
    }

    /**
     * Splits a millisecond count into hours, minutes, seconds and milliseconds and prints only the
     * non-zero parts. For example, 3723004 becomes "1h 2min 3s 4ms", and 60000 becomes "1min "
     * with a trailing space. Zero prints "0ms", because the millisecond part is written whenever
     * nothing else was.
     */
    public static String convertMillisToTimeFormat(String millis) {
        // A non-numeric or empty string makes parseLong throw NumberFormatException to the caller.
        long milliseconds = Long.parseLong(millis);
        long hours = milliseconds / (60 * 60 * 1000);
        long remainingMillis = milliseconds % (60 * 60 * 1000);

        long minutes = remainingMillis / (60 * 1000);
        remainingMillis = remainingMillis % (60 * 1000);

        long seconds = remainingMillis / 1000;
        remainingMillis = remainingMillis % 1000;

        StringBuilder timeFormat = new StringBuilder();
        if (hours > 0) {
            timeFormat.append(hours).append("h ");
        }
        if (minutes > 0) {
            timeFormat.append(minutes).append("min ");
        }
        if (seconds > 0) {
            timeFormat.append(seconds).append("s ");
        }
        if (remainingMillis > 0 || timeFormat.length() == 0) {
            timeFormat.append(remainingMillis).append("ms");
        }

        return timeFormat.toString();
    }

    /**
     * Shows the first rowParam frames and wraps the rest in a hidden div named hide, followed by
     * an Expand link. With rowParam 20 and 25 frames, frames 21 to 25 are hidden; with exactly 20
     * frames the hidden div is opened but stays empty, and the link still appears. An empty stack
     * gives an empty string.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_12", "Thread Stack"))
                .append("]</div>");
        // rowParam is at least 1, so the counter reaches zero at most once and at most one hidden
        // div is opened.
        int line = rowParam;
        // The link id more-X and the div id hide-X share this token. showMore takes
        // id.substring(4), so "more-ab12cd34" gives "-ab12cd34", and prepends "hide" to find the
        // div.
        String divId = UUID.randomUUID().toString().split("-")[0];

        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ").append(stackTrace).append("</div>");
            // The pre-decrement opens the hidden div right after the rowParam-th frame has been
            // written.
            if (--line == 0) {
                formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
            }
        }
        // line is zero or below only when the hidden div was opened, so the closing tag and the
        // Expand link are added exactly in that case.
        if (line <= 0) {
            formatStackTrace.append("</div>&nbsp;&nbsp;<a class=\"review\" ").append("href=\"javascript:void(0);\" ")
                    .append("style=\"font-size:14px;\" ").append("onclick=\"showMore(this.id)\" ")
                    .append("id=more-").append(divId).append(" name='more'>")
                    .append(LangRes.get("NewThreadDumpHandler_22", "Expand")).append("</a>")
                    .append("<br>");
        }
        return formatStackTrace.toString();
    }

    /**
     * Returns an empty string when no node reported a dead lock; otherwise a red warning line
     * followed by the entries as the nodes sent them, joined without separators.
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * Builds checkbox controls for web, service and MQ consumer threads and for active threads,
     * each checked according to the field handle0 set from the request.
     */
    private String getThreadTypeSelectHTMLNew() {
        String webThread =
                LangRes.get("NewThreadDumpHandler_27", "Thread Type") + ": <label for=\"webThread\">" + LangRes.get("NewThreadDumpHandler_28", "WEB Thread")
                        + "</label>" + "<input type=\"checkbox\" name=\"webThread\" id=\"webThread\" value=\"true\" "
                        + (this.webThreadParam ? "checked" : "") + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";

        String serviceThread =
                "<label for=\"serviceThread\">" + LangRes.get("NewThreadDumpHandler_29", "Service Thread") + "</label>"
                        + "<input type=\"checkbox\" name=\"serviceThread\" id=\"serviceThread\" value=\"true\" " + (this.serviceThreadParam ? "checked" : "")
                        + " style=\"zoom: 150%;\">&nbsp;&nbsp;&nbsp;";

        String MQconsumerThread =
                "<label for=\"MQconsumerThread\">" + LangRes.get("NewThreadDumpHandler_30", "MQ Consumer Thread") + "</label>"
                        + "<input type=\"checkbox\" name=\"MQconsumerThread\" " + "id=\"MQconsumerThread\" " + "value=\"true\" "
                        + (this.MQconsumerThreadParam ? "checked" : "") + " style=\"zoom: 150%;\"><br>";

        String threadSelect = webThread + serviceThread + MQconsumerThread;

        String isLive = LangRes.get("NewThreadDumpHandler_31", "Active Thread") + ":" + "<input type=\"checkbox\" name=\"isLive\" "
                + "id=\"isLive\" value=\"true\" " + (this.isLiveParam ? "checked" : "") + " style=\"zoom: 150%;\">";

        return threadSelect + isLive;
    }

    /**
     * Builds the thread-type dropdown with ten fixed options; the switch cases differ only in
     * which option carries selected. Mapping: 6 all MQ consumer, 7 active MQ consumer, 8 all
     * threads, 9 all service, 10 all web, 11 all web and service, 13 active service, 14 active
     * web, 15 active web and service, and any other value (normally 12) all active threads.
     */
    private String getThreadTypeSelectHTML() {

        String select = LangRes.get("NewThreadDumpHandler_7", "Thread Type");

        // The current time is embedded in the select's name together with allThread, and each
        // option value carries its live and threadname settings.
        String timestampString = Long.toString(System.currentTimeMillis());
        String options;
        switch (this.selected) {
            // 6: MQ consumer names without live=true.
            case 6:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 7: MQ consumer names with live=true.
            case 7:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 8: no live bit and no recognised thread name, e.g. live=false alone.
            case 8:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 9: RpcRequest without live=true.
            case 9:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 10: http-request-pool without live=true.
            case 10:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 11: both web and service names, without live=true.
            case 11:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 13: live=true with RpcRequest.
            case 13:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 14: live=true with http-request-pool.
            case 14:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 15: live=true with both web and service names.
            case 15:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // 12, and any value not listed above, selects All Active Thread.
            default:
                options = "<select name=time=" + timestampString + "&allThread style=\"width: 160;\">\n"

                        + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread") + "</option>\n"
                        + "            <option value=true&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread") + "</option>\n"
                        + "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest"
                        + ",http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
        }

        return select + options;
    }

    /**
     * Builds the page head: title with node count, CSS, the localized script, the filter form, the
     * abnormal-node line when any node failed, and the floating buttons. It reads exceptionNodes,
     * so it has to run after the fetch, and it also reads appNameParam, ipParam, keyParam,
     * excludeKeyParam, rowParam and isOpenParam as set in handle0.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring");
        String APP_NAME = LangRes.get("NewThreadDumpHandler_8", "Microservices");
        String IP = LangRes.get("NewThreadDumpHandler_9", "Instance IP");
        String select = getThreadTypeSelectHTML();
        getThreadTypeSelectHTMLNew();

        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;
        // With all apps chosen, the IP dropdown lists every node; otherwise it lists only the
        // chosen app's IPs, so an unknown app name leaves just the All option.
        if (appNameParam.equals("*")) {
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME)
                    .append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> ")
                    .append("<option value=* selected=selected>")
                    .append(LangRes.get("NewThreadDumpHandler_42", "All")).append("</option>");
        } else {
            ipList = new ArrayList<>(appNameAndIpMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME)
                    .append("<select name=appname style=\"width: 160;\" onchange=getIP(this.value)> ")
                    .append("<option value=*>")
                    .append(LangRes.get("NewThreadDumpHandler_42", "All")).append("</option>");
        }

        // The option equal to appNameParam is marked selected; with "*" none of these is, which
        // leaves All selected.
        for (String appName : appNameSet) {
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected=selected>")
                        .append(appName).append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName)
                        .append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect;
        // All is selected only when no IP filter is set; otherwise the matching IP option below
        // carries selected.
        if (ipParam.equals("*")) {
            ipSelect = new StringBuilder(IP)
                    .append("<select name=ip style=\"width: 160;\" id=ip><option value=* selected=selected>")
                    .append(LangRes.get("NewThreadDumpHandler_42", "All")).append("</option>");
        } else {
            ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\" id=ip><option value=*>")
                    .append(LangRes.get("NewThreadDumpHandler_42", "All")).append("</option>");
        }
        // Each failed node becomes a red link to the newer thread-dump view for that IP, host
        // monitor port and app, opened in a new tab.
        StringBuilder exceptionNodeInfo =
                new StringBuilder().append("<p><b>").append(LangRes.get("NewThreadDumpHandler_43", "Abnormal Node"))
                        .append(":</b> &nbsp;&nbsp;");
        List<String> exceptionsList = new ArrayList<>(exceptionNodes.size());
        for (NodeInfo nodeInfo : exceptionNodes) {
            // 异常节点按钮添加跳转参数
            exceptionNodeInfo
                    .append("<a style='color: red' class='review' href='./#/thread-dump-new?ip=")
                    .append(nodeInfo.getIp()).append("&port=").append(nodeInfo.getHostMonitorPort())
                    .append("&newTab=true&appName=").append(nodeInfo.getAppName())
                    .append("' target='_blank'>").append(nodeInfo.getIp()).append("</a>")
                    .append("&nbsp;&nbsp;");
            // IPs of failed nodes are collected so that matching dropdown options can be drawn in
            // red.
            exceptionsList.add(nodeInfo.getIp());
        }
        exceptionNodeInfo.append("</p>");

        // Options are matched by IP, so every node sharing a failed node's IP is shown red. The
        // option equal to ipParam is selected whether it is red or not.
        for (String ip : ipList) {
            if (exceptionsList.contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>")
                            .append(ip).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">").append(ip)
                            .append("</option>");
                }
            } else if (ip.equals(ipParam)) {
                ipSelect.append("<option value=").append(ip).append(" selected=selected>").append(ip)
                        .append("</option>");
            } else {
                ipSelect.append("<option value=").append(ip).append(">").append(ip).append("</option>");
            }
        }
        ipSelect.append("</select>");

        // The keyword fields echo the submitted values through cleanXSSParam. The row box is left
        // empty when isOpen is set, because every stack is expanded in that case.
        return "<title>" + title + "</title><center><h2>" + title + "(" + nodeInfoList.size()
                + LangRes.get("ThreadDumpAllHandler_2", "Nodes)") + "</h2></center>" + CSS + getLocalScript()
                + "<form name=input action=./newthreaddump method=get>" + select + "&nbsp;&nbsp;" + appNameSelect
                + ipSelect + "&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_5", "Contains Keyword")
                + ":&nbsp;<input type=text name=key style=\"width: 150\" value='" + cleanXSSParam(keyParam)
                + "'>&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_6", "Exclude Keyword")
                + ":&nbsp;<input type=text name=excludeKey style=\"width: 150\" value='"
                + cleanXSSParam(excludeKeyParam) + "'>&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_12", "Stack Expand Lines") + ":&nbsp;<input type=text name=row "
                + "style=\"width: 50\" value='" + (isOpenParam ? "" : rowParam)
                + "'>&nbsp;&nbsp;<label for=\"cbox\">"
                + LangRes.get("NewThreadDumpHandler_44", "Expand All Stack")
                + "</label>" + "<input type=\"checkbox\" name=\"isOpen\"" + " value=\"true\""
                + (this.isOpenParam ? "checked" : "") + " style=\"zoom: 150%;\">" + "&nbsp;&nbsp;"
                + "<input class=\"search\" type=submit value=" + LangRes.get("NewThreadDumpHandler_4", "Query")
                + " style=\"width:60;height:27;}\"><br>" + "</form>"
                + (exceptionNodes.isEmpty() ? "" : exceptionNodeInfo) + getLocalFloat();
    }

    /**
     * Parses the row parameter, falling back to 20 for null, non-numeric, zero or negative input;
     * "35" gives 35, while "0" and "abc" give 20.
     */
    private int rowParamToInt(String rowParam) {
        int row = 20;
        try {
            int parseRow = Integer.parseInt(rowParam);
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            // Integer.parseInt also throws NumberFormatException for null, so a missing parameter
            // lands here too.
            return row;
        }
    }
}
