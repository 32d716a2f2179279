/*
 * Builds a temp folder with two disks and points the file-service settings at them. It then checks
 * the file-server monitor routes: health, the disk list, tree and child listings, file search,
 * copy-script building and download, and refusal of a path that climbs out of the disk. Paths in
 * requests are relative to a disk and start with "/", while the disk itself is passed as diskUrl.
 */
package kd.bos.eye.api.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The file-server monitor over the file-service stand-in on two local folders (setting fileserver.disks).
 */
public class FileServiceMonitorHandlerTest extends EyeTestBase {

    private static final String API = "/monitor/eye/fileServerManager/server/";
    private static String disk;
    private static String backup;

    /**
     * disk1 holds tenant1/readme.txt (3 bytes) and tenant1/2024/06/invoice_0001.pdf, while disk2
     * starts empty and serves as the copy target. This runs once, so every test sees the same
     * files.
     */
    @BeforeAll
    static void makeDisks() throws Exception {
        Path root = Files.createTempDirectory("eye-files");
        Files.createDirectories(root.resolve("disk1/tenant1/2024/06"));
        Files.writeString(root.resolve("disk1/tenant1/2024/06/invoice_0001.pdf"), "pdf");
        Files.writeString(root.resolve("disk1/tenant1/readme.txt"), "txt");
        Files.createDirectories(root.resolve("disk2"));
        disk = root.resolve("disk1").toString();
        backup = root.resolve("disk2").toString();
        // The two disks are given as one comma-separated list, disk1 first.
        System.setProperty("fileserver.disks", disk + "," + backup);
        System.setProperty("fileserver.tempdir", root.resolve("temp").toString());
    }

    /**
     * Disk paths carry separators, so they are URL-encoded before going into a query.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void healthAndDisks() throws Exception {
        JSONObject data = get(API + "getFileServerMsgInfo").getJSONObject("data");
        assertTrue(data.getBooleanValue("isAvailable"), data.toJSONString());
        data = get(API + "getDiskUrlInfoList?withSpaceMsg=true").getJSONObject("data");
        assertEquals(2, data.getJSONArray("diskUrlInfos").size(), data.toJSONString());
        assertEquals("OK", data.getJSONArray("diskUrlInfos").getJSONObject(0).getString("status"));
    }

    @Test
    void treeChildrenAndOneFile() throws Exception {
        // With depth=2 the tree reaches /tenant1/2024 but not /tenant1/2024/06. The expanded keys
        // are the disk path joined with the relative path.
        JSONObject data = get(API + "getFileMsgTreeTableData?depth=2&diskUrl=" + enc(disk)).getJSONObject("data");
        String tree = data.getJSONObject("fileMsgTreeTableData").toJSONString();
        assertTrue(tree.contains("\"filePath\":\"/tenant1/2024\"") && !tree.contains("/tenant1/2024/06"), tree);
        assertTrue(data.getJSONArray("expandedKeys").contains(disk + "/tenant1"), data.toJSONString());
        data = get(API + "getChildrenFileMsgInfoList?filePath=/tenant1&diskUrl=" + enc(disk)).getJSONObject("data");
        // /tenant1 holds the folder 2024 and readme.txt, hence 2 children.
        assertEquals(2, data.getJSONArray("childrenFileMsgInfoList").size(), data.toJSONString());
        data = get(API + "getFileMsgInfo?filePath=/tenant1/readme.txt&diskUrl=" + enc(disk)).getJSONObject("data");
        assertEquals(3, data.getJSONObject("fileMsgInfo").getIntValue("size"), data.toJSONString());
        // Leaving out filePath makes the listing fail with code -1.
        JSONObject rsp = get(API + "getChildrenFileMsgInfoList?diskUrl=" + enc(disk));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
    }

    @Test
    void searchBuildAndDownloadCopyScript() throws Exception {
        // A rule search with searchScanSize 5 and the key invoice finds only the pdf, whose record
        // is reused below to build the script.
        JSONObject data = get(API + "getMatchFileMsgInfoList?searchTypeValue=searchRule&searchScanSize=5&searchKeys=invoice").getJSONObject("data");
        assertEquals(1, data.getJSONArray("matchFileMsgInfoList").size(), data.toJSONString());
        JSONObject file = data.getJSONArray("matchFileMsgInfoList").getJSONObject(0);
        data = get(API + "getMatchFileMsgInfoList?searchTypeValue=fullFilePathSearch&searchKeys=/tenant1/readme.txt").getJSONObject("data");
        assertEquals(1, data.getJSONArray("matchFileMsgInfoList").size(), data.toJSONString());
        // The same search with the two-letter key in is refused with code -1.
        assertEquals(-1, get(API + "getMatchFileMsgInfoList?searchTypeValue=searchRule&searchScanSize=5&searchKeys=in").getIntValue("code"));

        JSONObject rsp = post(API + "buildScript", Map.of("scType", "copy", "targetDiskUrl", backup, "fileMsgInfoList", List.of(file)));
        String scriptUrl = rsp.getJSONObject("data").getString("scriptUrls");
        assertTrue(scriptUrl.startsWith("/tempfile/"), rsp.toJSONString());
        // The download is a zip, not JSON, so it is fetched with a plain HttpClient that sends the
        // auth and CSRF headers itself.
        HttpResponse<byte[]> zip = java.net.http.HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(baseUrl + API + "downloadScript?scriptUrls=" + enc(scriptUrl))).header(EyeAuther.AUTH_TOKEN, token)
                .header(EyeAuther.CSRF_TOKEN, csrfToken).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(202, zip.statusCode());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            ZipEntry entry = in.getNextEntry();
            // The first zip entry is named after the script URL without its /tempfile/ prefix.
            assertEquals(scriptUrl.substring("/tempfile/".length()), entry.getName());
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The copy line keeps the file's relative path under the target disk and single-quotes
            // both paths.
            assertTrue(script.contains("cp -p '" + disk + "/tenant1/2024/06/invoice_0001.pdf' '" + backup + "/tenant1/2024/06/invoice_0001.pdf'"), script);
        }
    }

    @Test
    void illegalPathIsRefusedAndRecorded() throws Exception {
        // The path climbs two levels above the disk, so the route refuses it. It records the disk
        // plus the raw path, unnormalized, in T_MONITOR_ILLEGALFILEPATH.
        JSONObject rsp = get(API + "getFileMsgInfo?filePath=" + enc("/../../etc/passwd") + "&diskUrl=" + enc(disk));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fpath from T_MONITOR_ILLEGALFILEPATH where fpath = ?",
                List.of(disk + "/../../etc/passwd")));
        assertEquals(1, MetadataFactory.getStatement().executeQuery(request).size());
    }
}
