/*
 * Serves an HTML page that gathers thread dumps from cluster nodes and shows them sorted by
 * running time, plus a small JSON reply listing node IPs for a chosen app. handle0 stores the
 * appname, ip and key query values in instance fields, then either answers the ajaxAppName request
 * or filters the node list. For a full page it sends one HTTP request per node on a four-thread
 * pool, parses each reply into AllThreadDumpInfo, merges and sorts the threads and renders them.
 * Nodes whose fetch fails are gathered into the set held in slot 0 of the static EXCEPTION_NODES,
 * which the page title and later ajax replies read to paint those IPs red. The embedded script and
 * CSS supply the client-side expand, collapse, modal and remote-fetch behaviour that the generated
 * markup refers to by id and class.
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 可视化界面
 */

public class ShowThreadDumpInfo extends AbstractHttpHandler {

    /**
     * Header name sent with every per-node request, paired with PROXY_HEADER_VALUE in
     * getThreadDumpInfoJsonFromUrl; both are taken from EyeProxyHandler, so the sending and
     * receiving sides read the same constants.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(ShowThreadDumpInfo.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Header value paired with PROXY_HEADER_KEY on each outgoing node request.
     */
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;
    /**
     * Read timeout in seconds from the monitor.proxy.readtimeout system property, 60 when unset;
     * it is multiplied by 1000 before use, so 60 becomes 60000 ms. A property value that is not an
     * integer makes Integer.parseInt throw while the class is being initialised.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    /**
     * Static, so shared by every handler instance; it holds at most one element, the set of IPs
     * whose fetch failed during the most recent full page request. asynGetAllThreadDumpInfoList
     * adds or replaces slot 0, while ajaxDropDownHandle and titleToHTML read it, so an ajax reply
     * reports failures from the last page load rather than from its own request.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new ArrayList<>();
    /**
     * Per-request copies of the appname, ip and key query values, written at the start of handle0
     * and read by the URL builder on pool threads and by the HTML builders; handle0 being
     * synchronized keeps one request from overwriting them while another is still rendering.
     */
    private String appNameParam = "";
    /**
     * Either "*" for all nodes or a single IP; getFilteredNodeInfoList narrows the fetch to one
     * node when it is not "*".
     */
    private String ipParam = "";
    /**
     * Chooses which option getThreadTypeSelectHTML marks as selected; 12 falls into the default
     * branch, so the All Thread option starts selected.
     */
    private int selected = 12;
    /**
     * Keyword forwarded as key on each node URL and echoed, escaped, in the no-data block.
     */
    private String keyParam = "";
    /**
     * Page styles: modal and close for the executing-method popup, go-top for the floating button
     * group, search for buttons, review and review1 for links, and line1 to line3 for the three
     * text levels used by the row builders.
     */
    String CSS_showthread = "<style>\n"
            + "    .modal {\n"
            + "        display: none;\n"
            + "        position: fixed;\n"
            + "        z-index: 1;\n"
            + "        padding-top: 100px;\n"
            + "        left: 0;\n"
            + "        top: 0;\n"
            + "        width: 100%;\n"
            + "        height: 100%;\n"
            + "        overflow: auto;\n"
            + "        background-color: rgb(0,0,0);\n"
            + "        background-color: rgba(0,0,0,0.4);\n"
            + "    }\n"
            + "    .modal-content {\n"
            + "        background-color: #fefefe;\n"
            + "        margin: auto;\n"
            + "        padding: 20px;\n"
            + "        border: 1px solid #888;\n"
            + "        width: 60%;\n"
            + "    }\n"
            + "    .close {\n"
            + "        color: #aaaaaa;\n"
            + "        float: right;\n"
            + "        font-size: 28px;\n"
            + "        font-weight: bold;\n"
            + "    }\n"
            + "    .close:hover,\n"
            + "    .close:focus {\n"
            + "        color: #000;\n"
            + "        text-decoration: none;\n"
            + "        cursor: pointer;\n"
            + "    }\n"
            + "    .go-top {\n"
            + "        position: fixed;\n"
            + "        bottom: 20px;\n"
            + "        right: 20px;\n"
            + "    }  \n"
            + "    .go-top a {\n"
            + "        display: block;\n"
            + "        text-decoration: none;\n"
            + "        color: white;\n"
            + "        background-color: #409eff;\n"
            + "        border: 1px solid #ccc;\n"
            + "        padding: 5px 5px;\n"
            + "        border-radius: 5px;\n"
            + "        letter-spacing: 2px;\n"
            + "    }"
            + "    .go-top a:hover {\n"
            + "        color: white;\n"
            + "        background-color:#66b1ff;\n"
            + "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n"
            + "    }  \n"
            + "    .search {\n"
            + "        color: white;\n"
            + "        background-color:#409eff;\n"
            + "        border-radius:4px;\n"
            + "        border: 1px solid #409eff;\n"
            + "    }  \n"
            + "    .search:hover {\n"
            + "        color: white;\n"
            + "        background-color:#66b1ff;\n"
            + "        border-radius:4px;\n"
            + "        border: 1px solid #66b1ff;\n"
            + "    }  \n"
            + "    .review:link {\n"
            + "        color: #409eff;\n"
            + "    }  \n"
            + "    .review:visited {\n"
            + "        color: #8f31a7;\n"
            + "    }  \n"
            + "    .review:hover {\n"
            + "        color: #8f31a7;\n"
            + "    }  \n"
            + "    .review:active {\n"
            + "        color: red;\n"
            + "    }  \n"
            + "    .review1:link {\n"
            + "        color: #409eff;\n"
            + "    }  \n"
            + "    .review1:visited {\n"
            + "        color: #409eff;\n"
            + "    }  \n"
            + "    .review1:hover {\n"
            + "        color: #8f31a7;\n"
            + "    }  \n"
            + "    .review1:active {\n"
            + "        color: red;\n"
            + "    }  \n"
            + "    .line1 {\n"
            + "        color: black;\n"
            + "        font-weight:bold;\n"
            + "        font-size:15px;\n"
            + "    }  \n"
            + "    .line2 {\n"
            + "        color: #409eff;\n"
            + "        font-weight:bold;\n"
            + "        font-size:14px;\n"
            + "    }  \n"
            + "    .line3 {\n"
            + "        color: black;\n"
            + "        font-weight:350;\n"
            + "        font-size:14px;\n"
            + "        line-height: 23px;\n"
            + "    }  \n"
            + "</style>";
    /**
     * Client script emitted in the page head. getIP requests ./newthreaddump with ajaxAppName and
     * refills the ip select, colouring failed IPs red; ajaxGet only calls back on status 202.
     * showMore and showLess pair a link id such as more1a2b with the block hide1a2b by taking the
     * id text after its first four characters. @%0% and @%1% are filled by getLocalScript.
     * openModal expects elements named id-modal and id-span, and getRemote loads
     * newremotethreaddump output into a div.
     */
    private final static String SCRIPT = "<script>\n"
            + "    function getIP(appName) {\n"
            + "        var url = \"./newthreaddump?ajaxAppName=\" + appName;\n"
            + "        ajaxGet(url, function (response) {\n"
            + "            var ipNode = document.getElementById(\"ip\");\n"
            + "            ipNode.options.length = 1;\n"
            + "            ipJSON = JSON.parse(response);\n"
            + "            var ipList = ipJSON.ips;\n"
            + "            var exceptionIpList = ipJSON.exceptionIps;\n"
            + "            for (var i = 0; i < ipList.length; i++) {\n"
            + "                var textNode = document.createTextNode(ipList[i]);\n"
            + "                var optionNode = document.createElement(\"option\");\n"
            + "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n"
            + "                    optionNode.style.color = \"red\";\n"
            + "                }\n"
            + "                optionNode.appendChild(textNode);\n"
            + "                ipNode.appendChild(optionNode);\n"
            + "            }\n"
            + "        });\n"
            + "\n"
            + "        function isExceptionIp(ip, exceptionIpList) {\n"
            + "            var flag = false;\n"
            + "            for (var i = 0; i < exceptionIpList.length; i++) {\n"
            + "                if (ip === exceptionIpList[i]) {\n"
            + "                    flag = true;\n"
            + "                    break;\n"
            + "                }\n"
            + "            }\n"
            + "            return flag;\n"
            + "        }\n"
            + "    }\n"
            + "    function ajaxGet(url, callback) {\n"
            + "        var xhr = new XMLHttpRequest();\n"
            + "        xhr.open('GET', url, true);\n"
            + "        xhr.send();\n"
            + "        xhr.onreadystatechange = function () {\n"
            + "            if (xhr.readyState === 4 && xhr.status === 202) {\n"
            + "                callback(xhr.responseText);\n"
            + "            }\n"
            + "        }\n"
            + "    }\n"
            + "function showMore(id) {\n"
            + "    var hide = \"hide\" + id.substring(4)\n"
            + "    var more = document.getElementById(id)\n"
            + "    document.getElementById(hide).style.display = \"block\"\n"
            + "    more.innerHTML = \"@%0%\";\n"
            + "    more.href = \"javascript:void(0);\"\n"
            + "    more.setAttribute(\"onclick\", \"showLess(id)\")\n"
            + "    more.setAttribute(\"name\", \"less\")\n"
            + "}\n"
            + "function showLess(id) {\n"
            + "    var hide = \"hide\" + id.substring(4)\n"
            + "    var less = document.getElementById(id)\n"
            + "    document.getElementById(hide).style.display = \"none\";\n"
            + "    less.innerHTML = \"@%1%\";\n"
            + "    less.href = \"javascript:void(0);\"\n"
            + "    less.setAttribute(\"onclick\", \"showMore(id)\")\n"
            + "    less.setAttribute(\"name\", \"more\")\n"
            + "}\n"
            + "function showAllMore() {\n"
            + "    var nodeList = document.getElementsByName(\"hide\")\n"
            + "    var moreNodeList = document.getElementsByName(\"more\")\n"
            + "    var moreList = []\n"
            + "    for (const more of moreNodeList) {\n"
            + "        moreList.push(more)\n"
            + "    }\n"
            + "    for (const node of nodeList) {\n"
            + "        node.style.display = \"block\"\n"
            + "    }\n"
            + "    for (const more of moreList) {\n"
            + "        more.innerHTML = \"@%0%\"\n"
            + "        more.href = \"javascript:void(0);\"\n"
            + "        more.setAttribute(\"onclick\", \"showLess(id)\")\n"
            + "        more.setAttribute(\"name\", \"less\")\n"
            + "    }\n"
            + "}\n"
            + "function showAllLess() {\n"
            + "    var nodeList = document.getElementsByName(\"hide\")\n"
            + "    var lessNodeList = document.getElementsByName(\"less\")\n"
            + "    var lessList = []\n"
            + "    for (const less of lessNodeList) {\n"
            + "        lessList.push(less)\n"
            + "    }\n"
            + "    for (const node of nodeList) {\n"
            + "        node.style.display = \"none\"\n"
            + "    }\n"
            + "    for (const less of lessList) {\n"
            + "        less.innerHTML = \"@%1%\";\n"
            + "        less.href = \"javascript:void(0);\"\n"
            + "        less.setAttribute(\"onclick\", \"showMore(id)\")\n"
            + "        less.setAttribute(\"name\", \"more\")\n"
            + "    }\n"
            + "}function reloadPage(){\n"
            + "    window.location.reload();\n"
            + "}function openModal(id) {\n"
            + "        var modalId = id + \"-modal\";\n"
            + "        var spanId = id + \"-span\";\n"
            + "        var modal = document.getElementById(modalId);\n"
            + "        var span = document.getElementById(spanId);\n"
            + "\n"
            + "        modal.style.display = \"block\";\n"
            + "        span.onclick = function() {\n"
            + "            modal.style.display = \"none\";\n"
            + "        }\n"
            + "        window.onclick = function(event) {\n"
            + "            if (event.target === modal) {\n"
            + "                modal.style.display = \"none\";\n"
            + "            }\n"
            + "        }\n"
            + "    }\n"
            + "function getRemote(id, traceId, ipAndPort){\n"
            + "    var div = document.getElementById(id);\n"
            + "    var url = \"./newremotethreaddump?traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n"
            + "    ajaxGet(url, function (response) {\n"
            + "        div.innerHTML = response;\n"
            + "    });\n"
            + "}"
            + "</script>";
    /**
     * Floating button group: back to top, expand all and collapse all, the last two calling
     * showAllMore and showAllLess from SCRIPT; @%0% to @%2% are filled by getLocalFloat.
     */
    private final static String FLOAT = "<div class=\"go-top\">\n"
            + "    <a href=\"#\">@%0%</a>\n"
            + "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">@%1%</a>\n"
            + "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">@%2%</a>\n"
            + "</div>";

    /**
     * Fills SCRIPT's markers in argument order: @%0% gets the Collapse text shown once a block is
     * expanded, and @%1% the Expand text shown once it is collapsed. The localized words are
     * looked up on each call rather than kept in a constant.
     */
    private static String getLocalScript() {
        String localCollapse = LangRes.get("NewThreadDumpHandler_21", "Collapse");
        String localExpand = LangRes.get("NewThreadDumpHandler_22", "Expand");
        return StringFormatUtils.format(SCRIPT, localCollapse, localExpand);
    }

    /**
     * Same pattern for FLOAT: @%0% receives back to top, @%1% expand all, @%2% collapse all.
     */
    private static String getLocalFloat() {
        String backToTop = LangRes.get("NewThreadDumpHandler_23", "Back to top");
        String expandAll = LangRes.get("NewThreadDumpHandler_24", "Expand All");
        String collapseAll = LangRes.get("NewThreadDumpHandler_25", "Collapse All");
        return StringFormatUtils.format(FLOAT, backToTop, expandAll, collapseAll);
    }

    /**
     * Synchronized on the handler instance because the request parameters live in instance fields
     * that the rendering and the pool tasks read; concurrent requests would otherwise mix each
     * other's appname, ip and key. Missing parameters come back from the map as null, and a
     * non-ajax request needs appname and ip present because getFilteredNodeInfoList calls equals
     * on them.
     */
    @Override
    public synchronized void handle0(HttpExchange exchange) throws IOException {
        // The full sorted node list feeds both the filtering and the title dropdowns; only the
        // filtered subset is actually queried.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String appNameValue = params.get("appname");
        String ipValue = params.get("ip");
        String keyValue = params.get("key");
        String ajaxAppName = params.get("ajaxAppName");
        //保存请求参数
        appNameParam = appNameValue;
        // Stored before the ajax branch below, so even a dropdown request replaces the values left
        // by the previous page request.
        ipParam = ipValue;
        keyParam = keyValue;
        //判断是不是根据appName来得到ip集合的ajax请求
        if (!StringUtils.isEmpty(ajaxAppName)) {
            // Dropdown refresh: answers with JSON only and skips every node fetch.
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }
        // data 是最后需要输出的html文本
        // 过滤用的nodeInfoList
        List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, appNameParam, ipParam);
        // This fetch also installs a new failed-IP set in EXCEPTION_NODES slot 0, which
        // titleToHTML reads below, so the title must be built after this call and not before it.
        List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
        // Merges every node's threads into one list, longest-running first, with threads lacking a
        // duration at the end.
        List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList);
        createDeadLockList(allThreadDumpInfoList);
        String data = "";
        // A non-empty thread list gets the title followed by one block per thread; an empty
        // result, for instance when every node failed or an unknown app was chosen, gets the title
        // and the no-data block that echoes the requested key, IP and app name.
        if (sortedThreadDumpInfoList != null && !sortedThreadDumpInfoList.isEmpty()) {
            data = "<font face=\"Helvetica Neue\">"
                    + titleToHTML(nodeInfoList)
                    + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                    + "</font>";
        } else {
            data = "<font face=\"Helvetica Neue\">" + titleToHTML(nodeInfoList) + threadDumpInfoListToHTML() + "</font>";
        }
        // Sent with status 202 as UTF-8 HTML.
        sendResponse(exchange, data);
    }

    /*
     * 当javascript根据appName选项获得它底下的ip值时，需要发送请求给服务端
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        // Reads the node list afresh rather than receiving the one from handle0, and builds both
        // the per-app IP map and the flat IP list; the app name below picks which one goes into
        // the reply.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();
        try {
            // "*" returns every node's IP in node-list order; any other name returns that app's
            // IPs, an empty array when the name is unknown since Multimap.get yields an empty
            // collection. exceptionIps comes from the last full page load, or [] before any.
            // Example reply: {"ips": ["ip1","ip2"],"exceptionIps":["ip2"]}.
            data.append("{\"ips\": ").append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList) : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName)))
                    .append(",\"exceptionIps\":")
                    .append(EXCEPTION_NODES.isEmpty() ? "[]" : JSONUtils.toString(EXCEPTION_NODES.get(0)))
                    .append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            // Send failures are logged and not rethrown, so handle0 returns normally after a
            // failed dropdown reply.
            logger.error("send response is failed.", e);
        }
    }

    /*
     * 根据请求参数进行分组
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        // Built on every call, although only the app-name branch at the end reads it.
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        // With ip set to one address the app name is ignored. The list holds getNodeInfoByIp's
        // result, which is null when no node has that IP.
        if (!ip.equals("*")) {//当ip不等于全部时，返回只含该ip对应nodeInfo的list
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            filteredNodeInfoList.add(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        // Both parameters "*": the caller's own list is returned without copying, so changes to
        // the result would also change the caller's list.
        if (appName.equals("*")) {//当参数appName为*，创建全部nodeInfo的list
            return nodeInfoList;
        }
        // Copied into a new list; an unknown app name yields an empty list, which leads to no
        // fetches and the no-data page.
        return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
    }


    /*
     * 发送响应给客户端
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        // The length passed to sendResponseHeaders is the UTF-8 byte count, not the character
        // count, so localized non-ASCII text still matches the declared length.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // 202 rather than 200; the page script's ajaxGet only handles 202 responses, so changing
        // this status stops the IP dropdown from refreshing.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange completes the response; nothing may be written to it afterwards.
        exchange.close();
    }

    /*
     * 在线程名称的后面添加超链接，跳转到该实例上的日志界面和调用链界面
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        // Mutates the parsed threads in place: each thread with a trace id gets two extra links
        // after its display name, one to the log query view filtered by app name, instance id and
        // trace id, and one to the call-chain view for that trace. Threads without a trace id keep
        // their name unchanged. Called on the pool thread for each node's result before it is
        // added to the shared list.
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getTraceId() != null) {
                threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./#/logQuery-new?appName="
                        + nodeInfo.getAppName()
                        + "&instanceId=" + nodeInfo.getInstanceId()
                        + "&traceId=" + threadDumpInfo.getTraceId()//跳转到日志实时监控界面
                        + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_11", "View Log")
                        + "</a> ) ( <a class=\"review\" href=./#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId="
                        + threadDumpInfo.getTraceId()//跳转到调用链查询界面
                        + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_13", "View Call Chain")
                        + "</a> )");
            }
        }
    }

    /*
     * 在显示本机的线程名称的后面添加超链接，在新的窗口中显示本机的线程信息
     */
    private void addShowToThreadName(AllThreadDumpInfo allThreadDumpInfo) {
        // Appends a link that reopens this page for a single thread, passing the thread's app
        // name, IP and thread name as the appname, ip and key parameters; only threads with a
        // non-null thread name get the link.
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getThreadName() != null) {
                threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname="
                        + threadDumpInfo.getAppName()
                        + "&ip=" + threadDumpInfo.getIp()
                        + "&key=" + threadDumpInfo.getThreadName()
                        + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View")
                        + "</a> )");
            }
        }
    }

    /*
     * concurrentAllThreadDumpInfoList 创建排序的ThreadDumpInfoList，Duration时间降序
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        // Null entries in the input are skipped; the result is a fresh list owned by the caller,
        // so sorting it leaves the node results' own lists untouched.
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        //排序，Duration时间降序
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            }
            // Arguments are swapped, o2 before o1, to get descending order; Long.compare avoids
            // the overflow that subtracting two large values could cause.
            return Long.compare(Long.parseLong(o2.getDuration()), Long.parseLong(o1.getDuration()));
        });
        return threadDumpInfoList;
    }

    /**
     * Concatenates the deadlock entries of all non-null node results into a new list, skipping
     * nodes whose deadlock list is null; an empty input gives an empty list.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * Builds the per-node proxy URL from the shared request fields; it runs on pool threads, and
     * the fields are set before the tasks are submitted and cannot change while handle0 holds the
     * lock.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange,NodeInfo nodeInfo) {
        EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = true;
        String threadName = "";
        String key = keyParam;
        String excludeKey = "";
        // Language of the incoming request, forwarded as monitor_language so the node can localise
        // its reply; the parameter is omitted when no locale is found.
        Locale locale = LangUtil.tryGetLocal(exchange);
        // Values are appended without URL encoding. Example with appname *, ip *, key pool and
        // locale zh_CN:
        // <monitorUrl>/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname=*&ip=*&live=false&threadname=&key=pool&excludeKey=&monitor_language=zh_CN.
        // live is always false here, and threadname and excludeKey are always empty.
        return nodeInfo.getMonitorUrl(false)
                + "/monitor/eye/newthreaddumpproxy"
                + "?proxyurl=/monitor/eye/proxy"
                + "&appname=" + appNameParam
                + "&ip=" + ipParam
                + "&live=" + false
                + "&threadname=" + threadName
                + "&key=" + key
                + "&excludeKey=" + excludeKey
                + (locale == null ? "" : "&monitor_language=" + locale.toString());
    }

    /*
     * 创建一个appName与ip的键值对集合
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        // ArrayListMultimap keeps duplicates and insertion order, so an app with two nodes on one
        // IP lists that IP twice, in node-list order.
        Multimap<String, String> appNameAndIpMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndIpMultimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return appNameAndIpMultimap;
    }

    /*
     * 创建一个appName与nodeInfo的键值对集合
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        // Groups whole NodeInfo objects by app name, preserving node-list order within each app.
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndNodeInfoMultimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return appNameAndNodeInfoMultimap;
    }

    /*
     * 根据ip获取nodeInfo
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        // Linear scan returning the first node whose IP equals ip; later nodes with the same IP
        // are never returned. Returns null when none match.
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /*
     * 获取全部节点的ip
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        // One entry per node, duplicates included, in node-list order.
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /*
     * 获取全部节点的appName
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        // HashSet drops duplicate app names and has no defined iteration order, so the app
        // dropdown's option order can differ from the node list.
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    /*
     * 请求accessUrl获取json
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        // Each node request carries the proxy header pair; the connect timeout is 5000 ms and the
        // read timeout READ_TIME_OUT seconds times 1000.
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        String allThreadDumpJSON;
        try {
            allThreadDumpJSON = HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5 * 1000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            // Any failure is rewrapped as a checked Exception; the pool task catches it and
            // records the node's IP as failed.
            throw new Exception(e);
        }
        return allThreadDumpJSON;
    }

    /*
     * json -> AllThreadDumpInfo
     */
    private AllThreadDumpInfo castJsonToAllThreadDumpInfo(String allThreadDumpInfoJSON)
            throws Exception {
        // Null JSON yields a null result, which the caller treats as no data for that node rather
        // than as a failure.
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo
                        = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                // Parse errors are logged here and rethrown, so the node also lands in the
                // failed-IP set and gets logged a second time by the task.
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /*
     * concurrentAllThreadDumpInfoList 添加AllThreadDumpInfo
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList, HttpExchange exchange) {
        // 创建能够统一管理线程的线程池，线程池的最大容量是4
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // 等待所有节点请求完成
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        // List 存储所有实例的threadDumpInfo,显示内容是分组过的
        final List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        // 存储访问异常的节点集
        final Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();
        // A fresh set is installed in slot 0 at the start of every full request, so failures from
        // earlier requests are dropped and the list never grows beyond one element.
        if (EXCEPTION_NODES.isEmpty()) {
            EXCEPTION_NODES.add(exceptionNodes);
        } else {
            EXCEPTION_NODES.set(0, exceptionNodes);
        }
        // A pool is created per call and shut down in finally, whether or not the wait below
        // succeeded.
        try {
            // One task per filtered node; with ten nodes at most four requests run at once on the
            // fixed pool, and the rest queue until a thread frees up.
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                executorService.submit(() -> {
                    try {
                        // Sets the language context on the pool thread from the exchange before
                        // any localized text is built there, because this thread is not the one
                        // handling the request.
                        LangContext.setLangContext(exchange);
                        //向实例发送请求，获得json
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        // Fetching and parsing may both throw; either failure lands in the catch
                        // below.
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        AllThreadDumpInfo allThreadDumpInfo = castJsonToAllThreadDumpInfo(allThreadDumpInfoJson);
                        //有traceId的线程Name添加日志和调用链链接
                        if (allThreadDumpInfo != null) {
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // A failing node's IP is recorded for red marking while the other tasks
                        // carry on; the page then shows only the nodes that answered.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e);
                    } finally {
                        // Counted down in finally so the latch reaches zero even when a task
                        // throws; otherwise await would block indefinitely.
                        countDownLatch.countDown();
                    }
                });
            }
            try {
                // Waits for every task; with an empty node list the latch starts at zero and this
                // returns at once.
                countDownLatch.await();
            } catch (InterruptedException e) {
                // On interrupt the method logs and returns whatever results have arrived so far.
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            //关闭线程池
            executorService.shutdown();
        }
        // May hold fewer entries than nodes queried, since each task adds at most one result and
        // only when its node answered with JSON.
        return allThreadDumpInfoList;
    }

    /*
     * HTML显示 threadDumpInfoList
     */
    private String threadDumpInfoListToHTML() {
        //线程名、ip、appName
        String content =
                "<div class=\"line1\">" + cleanXss(keyParam) + "</div>\n" //线程名称
                        + "<div class=\"line2\">&nbsp;&nbsp;[@%0%]</div>\n" //线程信息
                        + "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;@%1%: " + cleanXss(ipParam) + ",&nbsp;&nbsp;@%2%: " + cleanXss(appNameParam) + "</div>\n" //IP、appName
                        + "<div><h2>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;@%3%</h2></div>"; //没有数据
        // No-data view: the three request fields are escaped with cleanXss before going into the
        // markup, and @%0% to @%3% receive the thread-information, IP, microservice and no-data
        // labels in that order.
        String threadInfo = LangRes.get("NewThreadDumpHandler_10", "Thread Information");
        String instanceIP = LangRes.get("NewThreadDumpHandler_9", "Instance IP");
        String microService = LangRes.get("NewThreadDumpHandler_8", "Microservices");
        String noneData = LangRes.get("NewThreadDumpHandler_45", "No data available");//没有数据
        return StringFormatUtils.format(content, threadInfo, instanceIP, microService, noneData);
    }

    /*
     * HTML显示 threadDumpInfo
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        // Each thread becomes one block. Threads without a remote address get the plain layout;
        // threads with one get a two-column flex row whose right column is filled later by the
        // browser.
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                content.append("<div class=\"line1\">")
                        .append(threadDumpInfo.getShowThreadName()) //显示线程名称+线程简介
                        .append("</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo)) //显示本机ip、线程id、线程启动时间以及与之对应的相关参数
                        .append(getFormatMemSpanInfo(threadDumpInfo)) //显示当前方法及调用的方法
                        .append(getFormatStackTrace(threadDumpInfo)) //显示线程栈
                        .append("<br>");
            } else {
                StringBuilder remoteContent = new StringBuilder();
                // Eight hex characters, the first group of a random UUID, used as the id of the
                // empty right-hand div.
                String remoteId = UUID.randomUUID().toString().split("-")[0];
                // The inline script calls getRemote from SCRIPT, which titleToHTML emits earlier
                // in the page, so the function exists by the time this runs; it fetches
                // newremotethreaddump with this thread's trace id and remote address and writes
                // the reply into the div.
                remoteContent.append("<div id=")
                        .append(remoteId)
                        .append(" style=\"display: flex; align-items: flex-start\">")
                        .append("</div>")
                        .append("<script> getRemote('")
                        .append(remoteId)
                        .append("','")
                        .append(threadDumpInfo.getTraceId())
                        .append("','")
                        .append(threadDumpInfo.getRemoteIPAndPort())
                        .append("')</script>");
                // The left column holds the same pieces as the plain layout, fixed at 900px wide
                // so the remote panel sits beside it.
                content.append("<div style=\"display: flex; align-items: flex-start\">")
                        .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                        .append("<div class=\"line1\">")
                        .append(threadDumpInfo.getShowThreadName())
                        .append("</div>")
                        .append(getFormatThreadStatisticInfo(threadDumpInfo)) //显示本机ip、线程id、线程启动时间以及与之对应的相关参数
                        .append(getFormatMemSpanInfo(threadDumpInfo)) //显示当前方法及调用的方法
                        .append(getFormatStackTrace(threadDumpInfo)) //显示线程栈
                        .append("</div>")
                        .append(remoteContent)
                        .append("</div><br>");
            }
        }
        return content.toString();
    }

    /*
     * 显示本机ip、线程id、线程启动时间以及与之对应的相关参数
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        //Thread Information  线程信息
        String info = "<div class=\"line2\">&nbsp;&nbsp;["
                + LangRes.get("NewThreadDumpHandler_10", "Thread Information")
                + "]</div>";
        //IP: x.x.x.x , Microservices: XXX  /  IP: x.x.x.x , ...
        String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_9", "Instance IP")
                + ": "
                + threadDumpInfo.getIp() //IP 地址
                + ",&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_8", "Microservices")
                + ": "
                + threadDumpInfo.getAppName() //Microservices：app名称
                + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_51", "Thread ID")
                + ": "
                + threadDumpInfo.getThreadId()
                + "</div>";
        // Start time, running time, optional request fields and the statistics list appear only
        // when a start time is present; a thread without one shows just IP, app name and thread
        // ID. Each optional field (URL, user name, tenant, form, action) is added only when
        // non-empty, and URL, user name, form and action are escaped with cleanXss.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            //Startup Time: xxx , Already Running: xxx
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + LangRes.get("ThreadDumpHandler_1", "Startup Time")
                    + ": "
                    + threadDumpInfo.getStartTime()
                    + ",&nbsp;&nbsp;"
                    + LangRes.get("ThreadDumpHandler_2", "Already Running")
                    + ": "
                    + NewThreadDumpHandler.convertMillisToTimeFormat(threadDumpInfo.getDuration())
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl()))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName()))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + threadDumpInfo.getTenantId())
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? ""
                    : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction()))
                    + "</div>";
            // The statistics heading is written only when the list is non-null and non-empty, so
            // no empty heading appears.
            if (threadDumpInfo.getThreadTraceStatList() == null
                    || threadDumpInfo.getThreadTraceStatList().size() == 0) {
                content += "";
            } else {
                content += "<div class=\"line2\">&nbsp;&nbsp;["
                        + LangRes.get("ThreadDumpHandler_5", "Thread Statistics")
                        + "]</div>"
                        + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList());
            }
        }
        // The thread-information heading always precedes the content, with or without a start
        // time.
        return info + content;
    }

    /**
     * Escapes characters meaningful in HTML and script strings; null or empty input is returned
     * unchanged. None of the patterns are regex metacharacters, so replaceAll acts as a literal
     * replace. Apostrophes are handled by the first step and come out as &#39;. Slash is replaced
     * last, and none of the earlier entities contain one. Example: a/b<c>'d becomes
     * a&#x2f;b&lt;c&gt;&#39;d.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

    /*
     * 显示当前方法及调用的方法
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        // The list must be non-null; an empty one means the thread has no current-method data and
        // yields no markup.
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        // 结果为[]，表示无此项
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // Random eight-character id shared by the View link, the modal div (id-modal) and its
            // close span (id-span), matching the suffixes openModal adds in SCRIPT.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            //Current Method ， Start Time xxx, Executed xxx
            content.append("<div class=\"line2\">&nbsp;&nbsp;[")
                    .append(LangRes.get("ThreadDumpHandler_7", "Current Method"))
                    .append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_8", "Start Time"))
                    .append(": ")
                    .append(memSpanInfo.getMethodStartTime())
                    .append(",&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_9", "Executed"))
                    .append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(memSpanInfo.getMethodDuration()))
                    .append("</div>")
                    //Executing Method ， xxxxxxxxxxxxxxxxxxxxx
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_11", " Executing Method"))
                    .append(": ");
            // A method text containing [ is shown only up to the first [ followed by a View link,
            // and the full text goes into the hidden modal after
            // NewThreadDumpHandler.replaceLinkIpPort. Example: com.a.B.run[args] shows
            // com.a.B.run. Both branches close the line3 div opened above; in the modal branch the
            // final </div> does that.
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                content.append(memSpanInfo.getExecuteMethod(), 0, memSpanInfo.getExecuteMethod().indexOf("["))
                        .append("<a id=")
                        .append(btnId)
                        .append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(")
                        .append(LangRes.get("ThreadDumpHandler_13", "View"))
                        .append(")&nbsp;&nbsp;</a>")
                        .append("<div id=")
                        .append(btnId)
                        .append("-modal class=\"modal\"><div class=\"modal-content\"><span id=")
                        .append(btnId)
                        .append("-span class=\"close\">&times;</span><div>")
                        .append(LangRes.get("ThreadDumpHandler_11", "Executing Method"))
                        .append("</div><div>")
                        .append(NewThreadDumpHandler.replaceLinkIpPort(memSpanInfo.getExecuteMethod()))
                        .append("</div></div></div></div>");
            } else {
                content
                        .append(memSpanInfo.getExecuteMethod())
                        .append("</div>");
            }
            // 遍历details，跳过service项
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            // The details list must be non-null. Each detail other than the service key becomes
            // its own line, with the value stringified and passed through replaceLinkIpPort.
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    if (!"service".equals(detail.getKey())) {
                        content
                                .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                                .append("[")
                                .append(detail.getKey())
                                .append("]: ")
                                .append(NewThreadDumpHandler.replaceLinkIpPort(detail.getValue().toString()))
                                .append("</div>");
                    }
                }
            }
        }
        return content.toString();
    }

    /*
     * threadTraceStat
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        //content的结构为类型：执行次数
        StringBuilder content = new StringBuilder();
        // One line per statistic: type, execution count, then total and average durations, turned
        // into strings with String.valueOf for convertMillisToTimeFormat.
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            //type: Number of Executions: xxx,  Total Time: xxx, Average Time: xxx
            content
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(threadTraceStat.getType()) // type
                    .append(": ")
                    .append(LangRes.get("NewThreadDumpHandler_1", "Number of Executions"))
                    .append(": ")
                    .append(threadTraceStat.getExecCount())
                    .append(",&nbsp;&nbsp;")
                    .append(LangRes.get("NewThreadDumpHandler_2", "Total Time"))
                    .append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getTotalDuration()))) // 总时长
                    .append(",&nbsp;&nbsp;")
                    .append(LangRes.get("NewThreadDumpHandler_3", "Average Time"))
                    .append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration()))) // 平均时长
                    .append("</div>");
        }
        return content.toString();
    }

    /**
     * 显示线程栈
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        // The stack list must be non-null; an empty one yields no section at all, not even the
        // heading.
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[")
                .append(LangRes.get("ThreadDumpHandler_12", "Thread Stack"))
                .append("]</div>");
        String divId = UUID.randomUUID().toString().split("-")[0];


        // Each frame is written as received, prefixed with at, one line3 div per frame, without
        // escaping.
        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ");
            formatStackTrace.append(stackTrace);
            formatStackTrace.append("</div>");
        }
        return formatStackTrace.toString();
    }

    /**
     * 解析死锁
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        // An empty list gives an empty string; otherwise a fixed red banner is followed by every
        // entry concatenated with no separator, so entries must carry their own markup.
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        content.append("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * 线程类型选择
     */
    private String getThreadTypeSelectHTML() {
        // Builds the thread-type dropdown label plus a select whose option values encode query
        // fragments such as true&threadname=http-request-pool&live=true; each case emits the same
        // ten options and differs only in which one carries selected.
        String select = LangRes.get("NewThreadDumpHandler_7", "Thread Type");
        String options;
        // Mapping from selected to the preselected option: 6 MQ consumer, 7 active MQ consumer, 8
        // all active, 9 service, 10 WEB, 11 WEB and service, 13 active service, 14 active WEB, 15
        // active WEB and service, and 12 or any other value all threads. Adding or renaming an
        // option means editing every case.
        switch (selected) {
            // Value 6: the MQ consumer option with live=false is preselected.
            case 6:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 7: the MQ consumer option with live=true is preselected.
            case 7:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 8: the all-threads option with live=true is preselected.
            case 8:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 9: the RpcRequest option with live=false is preselected.
            case 9:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 10: the http-request-pool option with live=false is preselected.
            case 10:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 11: the combined RpcRequest and http-request-pool option with live=false is
            // preselected.
            case 11:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 13: the RpcRequest option with live=true is preselected.
            case 13:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 14: the http-request-pool option with live=true is preselected.
            case 14:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // Value 15: the combined RpcRequest and http-request-pool option with live=true is
            // preselected.
            case 15:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
            // 12 and every unlisted value, including the field's initial value, preselect the
            // first option, all threads with live=false.
            case 12:
            default:
                options = "<select name=allThread style=\"width: 160;\">\n" +
                        "            <option value=true&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_32", "All Thread")
                        + "</option>\n" +
                        "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33", "All Active Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34", "All WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=http-request-pool&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35", "All Active WEB Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36", "All Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37", "All Active Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=MQConsumerChannelMonitor,RabbitMqAsyncConsumer&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39", "All Active MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "RpcRequest" + ",http-request-pool" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41", "All Active WEB and Service Thread")
                        + "</option>\n" +
                        "        </select>";
                break;
        }
        // The label text sits directly before the select with no separator.
        return select + options;
    }

    /*
     * HTML显示title表头，输入（实例ip、实例名称）
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        // Builds the page head; it reads EXCEPTION_NODES slot 0, which exists only after
        // asynGetAllThreadDumpInfoList has run at least once, so handle0 calls it after the fetch.
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        //select appName
        List<String> ipList;
        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring");
        // The app label's fallback text is the resource key itself.
        String APP_NAME = LangRes.get("NewThreadDumpHandler_8", "NewThreadDumpHandler_8");
        String IP = LangRes.get("NewThreadDumpHandler_9", "Instance IP");
        //创建下拉属性的名称
        StringBuilder ipSelect;
        StringBuilder appNameSelect;
        //创建app名称到ip的键值哈希
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        //根据请求参数产生下拉框，自动转到该appName选项，该ip选项
        if (appNameParam.equals("*")) {
            // With appname *, every node's IP is offered; otherwise only the IPs of the requested
            // app, none if the name is unknown.
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\">");
        } else {
            ipList = new ArrayList<String>(appNameAndIpMultimap.get(appNameParam));
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\"");
        }
        //所有的app选项
        for (String appName : appNameSet) {
            // The option matching the requested app name is marked selected; with appname * none
            // matches unless a node's app is literally named *.
            if (appName.equals(appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected>")
                        .append(appName)
                        .append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">")
                        .append(appName)
                        .append("</option>");
            }
        }
        // Closes the app select and adds two spaces before the IP select.
        appNameSelect.append("</select>&nbsp;&nbsp;");
        //select
        ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\">");
        //根据解析获取到的ip和异常节点，进行ip选项的样式的渲染
        for (String ip : ipList) {
            // IPs in the failed set are styled red, and the requested IP is marked selected either
            // way; continue keeps a red IP from being appended a second time by the plain branches
            // below.
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(" selected=selected>")
                            .append(ipParam)
                            .append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">")
                            .append(ipParam)
                            .append("</option>");
                }
                continue;
            }
            // A healthy IP matching the request gets a plain selected option; any other healthy IP
            // falls through to the unselected option.
            if (ip.equals(ipParam)) {
                ipSelect.append("<option value=").append(ip).append(" selected>").append(ipParam).append("</option>");
                continue;
            }
            ipSelect.append("<option value=").append(ip).append(">").append(ipParam).append("</option>");
        }
        ipSelect.append("</select>");
        //拼接下拉框
        String HTMLformate = "&nbsp;&nbsp;" + appNameSelect
                + ipSelect
                + "&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_5", "Contains Keyword")
                + ":"
                + "&nbsp;<input type=text name=key style=\"width: 150\" value='"
                + cleanXSSParam(keyParam)
                + "'>"
                + "&nbsp;&nbsp;<input class=\"search\" type=submit value="
                + LangRes.get("NewThreadDumpHandler_4", "Query")
                + " style=\"width:60;height:27;}\"><br>";
        //拼接头部
        String HTMLtitle = "<title>"
                + title
                + "</title>"
                + "<center><h2>"
                + title
                + "</h2></center>"
                + CSS_showthread
                + getLocalScript()
                + "<input class=\"search\" type=button value="
                + LangRes.get("NewThreadDumpHandler_16", "Refresh")
                + " onclick=\"reloadPage()\" style=\"width:60;height:30;}\"><br>";
        // Returns the title, heading, CSS, client script and a Refresh button that reloads the
        // page.
        return HTMLtitle;
    }

    /*
     * 解析保留条数参数，非法或非正数时使用缺省值
     */
    private int rowParamToInt(String rowParam) {
        // Default of 20 rows. Example: "35" gives 35, "0" or "-5" give 20, and null or "abc" make
        // parseInt throw, which is caught here and also gives 20.
        int row = 20;    //缺省行数
        try {
            int parseRow = Integer.parseInt(rowParam);
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            return row;
        }
    }

}
