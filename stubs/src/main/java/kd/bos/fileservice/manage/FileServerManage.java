// Stand-in for the platform's kd.bos.fileservice.manage.FileServerManage: the attachment file server kept in local folders. The disks are
// the folders of the setting fileserver.disks (comma-separated); scripts built here go to the folder fileserver.tempdir and are
// served as /tempfile/<name>. A path outside its disk (or a disk not configured) is an illegal path: recorded through every
// IllegalPathStorage (java.util.ServiceLoader) and refused.
package kd.bos.fileservice.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.permission.IllegalPathStorage;
import kd.bos.id.ID;

public class FileServerManage {

    public static final String TEMP_FILE_URL = "/tempfile";
    private static final String VERSION = "local-1.0";

    public FileServerMsgInfo getFileServerMsgInfo() {
        List<String> disks = getDisks();
        if (disks.isEmpty()) {
            return new FileServerMsgInfo(false, "未配置文件服务磁盘", VERSION, getMaxDirectoryScanDepth());
        }
        for (String disk : disks) {
            if (!isReadableDir(disk)) {
                return new FileServerMsgInfo(false, "文件服务磁盘不可用", VERSION, getMaxDirectoryScanDepth());
            }
        }
        return new FileServerMsgInfo(true, "文件服务可用", VERSION, getMaxDirectoryScanDepth());
    }

    public List<DiskUrlInfo> getDiskUrlInfoList(boolean withSpaceMsg) {
        List<DiskUrlInfo> list = new ArrayList<>();
        for (String disk : getDisks()) {
            DiskUrlInfo info = new DiskUrlInfo();
            boolean ok = isReadableDir(disk);
            info.setDiskUrl(disk);
            info.setStatus(ok ? "OK" : "Error");
            info.setMsg(ok ? "正常" : "磁盘目录不存在或不可读");
            if (withSpaceMsg && ok) {
                File file = new File(disk);
                info.setTotalSpace(file.getTotalSpace());
                info.setUsableSpace(file.getUsableSpace());
            }
            list.add(info);
        }
        return list;
    }

    /** the directory tree of the disk, depth levels below its root (at most fileserver.maxDirectoryScanDepth) */
    public String getFileMsgTreeJsonData(String diskUrl, int depth) {
        return tree(diskUrl, resolveDisk(diskUrl, "/"), Math.min(depth, getMaxDirectoryScanDepth())).toJSONString();
    }

    public List<FileMsgInfo> getChildrenFileMsgInfoList(String diskUrl, String filePath) {
        return list(resolveDisk(diskUrl, filePath)).stream().map(p -> toInfo(diskUrl, p)).collect(Collectors.toList());
    }

    /** null when there is no such file */
    public FileMsgInfo getFileMsgInfo(String diskUrl, String filePath) {
        Path path = resolveDisk(diskUrl, filePath);
        return Files.exists(path) ? toInfo(diskUrl, path) : null;
    }

    /** the files and directories, at most scanSize levels deep, whose name matches one of the comma-separated globs */
    public List<FileMsgInfo> getMatchFileMsgInfoList(String diskUrl, String rules, int scanSize) {
        Path root = resolveDisk(diskUrl, "/");
        List<PathMatcher> matchers = Arrays.stream(rules.split(","))
                .map(r -> FileSystems.getDefault().getPathMatcher("glob:" + r.trim())).collect(Collectors.toList());
        try (Stream<Path> paths = Files.walk(root, Math.min(scanSize, getMaxDirectoryScanDepth()))) {
            return paths.filter(p -> !p.equals(root) && matchers.stream().anyMatch(m -> m.matches(p.getFileName())))
                    .map(p -> toInfo(diskUrl, p)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    /** a sh script copying the files to the same paths on the target disk; answers its url /tempfile/<name> */
    public String buildCopyScript(String sourceDiskUrl, String targetDiskUrl, String[] filePaths) {
        StringBuilder script = new StringBuilder("#!/bin/sh\n");
        for (String filePath : filePaths) {
            Path target = resolveDisk(targetDiskUrl, filePath);
            script.append("mkdir -p ").append(quote(target.getParent())).append(" && cp -p ")
                    .append(quote(resolveDisk(sourceDiskUrl, filePath))).append(' ').append(quote(target)).append('\n');
        }
        return writeScript("copy", script);
    }

    /** a sh script deleting the files; answers its url /tempfile/<name> */
    public String buildRmScript(String diskUrl, String[] filePaths) {
        StringBuilder script = new StringBuilder("#!/bin/sh\n");
        for (String filePath : filePaths) {
            script.append("rm -f ").append(quote(resolveDisk(diskUrl, filePath))).append('\n');
        }
        return writeScript("rm", script);
    }

    /** the local file of a /tempfile/<name> url */
    public static Path resolveTempFile(String url) {
        if (!url.startsWith(TEMP_FILE_URL + "/")) {
            recordIllegalPath(url);
            throw new KDException(BosErrorCode.bOS, "illegal path: " + url);
        }
        return resolve(getTempDir(), url.substring(TEMP_FILE_URL.length()), url);
    }

    private static Path resolveDisk(String diskUrl, String filePath) {
        if (!getDisks().contains(diskUrl)) {
            recordIllegalPath(diskUrl + filePath);
            throw new KDException(BosErrorCode.bOS, "illegal path: " + diskUrl + filePath);
        }
        return resolve(Paths.get(diskUrl), filePath, diskUrl + filePath);
    }

    private static Path resolve(Path root, String relative, String shown) {
        Path base = root.toAbsolutePath().normalize();
        Path path = base.resolve(relative.startsWith("/") ? relative.substring(1) : relative).normalize();
        if (!path.startsWith(base)) {
            recordIllegalPath(shown);
            throw new KDException(BosErrorCode.bOS, "illegal path: " + shown);
        }
        return path;
    }

    private static void recordIllegalPath(String path) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc == null || rc.getTenantId() == null ? "" : rc.getTenantId();
        for (IllegalPathStorage storage : ServiceLoader.load(IllegalPathStorage.class)) {
            storage.write(path, tenantId, "");
        }
    }

    private static List<String> getDisks() {
        return Arrays.stream(System.getProperty("fileserver.disks", "").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static Path getTempDir() {
        return Paths.get(System.getProperty("fileserver.tempdir", System.getProperty("java.io.tmpdir") + "/eye-fileserver-temp"));
    }

    private static int getMaxDirectoryScanDepth() {
        return Integer.getInteger("fileserver.maxDirectoryScanDepth", 10);
    }

    private static boolean isReadableDir(String disk) {
        return Files.isDirectory(Paths.get(disk)) && Files.isReadable(Paths.get(disk));
    }

    private JSONObject tree(String diskUrl, Path path, int depth) {
        JSONObject node = (JSONObject) JSON.toJSON(toInfo(diskUrl, path));
        if (Files.isDirectory(path) && depth > 0) {
            JSONArray children = new JSONArray();
            for (Path child : list(path)) {
                children.add(tree(diskUrl, child, depth - 1));
            }
            node.put("children", children);
        }
        return node;
    }

    private static List<Path> list(Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            return children.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    private static FileMsgInfo toInfo(String diskUrl, Path path) {
        Path base = Paths.get(diskUrl).toAbsolutePath().normalize();
        FileMsgInfo info = new FileMsgInfo();
        info.setSourceDiskUrl(diskUrl);
        info.setFilePath("/" + base.relativize(path).toString().replace(File.separatorChar, '/'));
        info.setFileName(path.getFileName() == null ? "/" : path.getFileName().toString());
        info.setDirectory(Files.isDirectory(path));
        File file = path.toFile();
        info.setSize(info.isDirectory() ? 0 : file.length());
        info.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
        return info;
    }

    private static String quote(Path path) {
        return "'" + path.toString().replace("'", "'\\''") + "'";
    }

    private static String writeScript(String kind, StringBuilder script) {
        String name = kind + "_" + ID.genLongId() + ".sh";
        try {
            Files.createDirectories(getTempDir());
            Files.write(getTempDir().resolve(name), script.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
        return TEMP_FILE_URL + "/" + name;
    }
}
